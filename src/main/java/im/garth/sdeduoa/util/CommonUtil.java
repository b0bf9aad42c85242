/*
 * Small static Android helpers: two network checks that share one lookup of the active
 * NetworkInfo, showing and hiding the soft keyboard for an EditText, and a log call that writes
 * only in debug builds.
 */
package im.garth.sdeduoa.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import im.garth.sdeduoa.BuildConfig;

public class CommonUtil {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The ConnectivityManager type of the active network, or -1 when there is none.
	 */
	public static int getConnectedType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that exists but isn't connected also gives -1, the same as having no network.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network in both callers, instead of throwing.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static void showKeyboard(Context context, EditText editText) {
		// The view takes focus first so that the soft keyboard has a view to type into.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** Debug log, written only in debug builds. */
	public static void pr(String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf prints a null message as "null".
			Log.d("sdeduoa", String.valueOf(msg));
		}
	}
}
