/*
 * Stores one boolean or string under a key. commit writes it to disk before returning, so a later
 * read through GlobalContext gets the new value.
 */
package im.garth.sdeduoa.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes to the default preferences, which GlobalContext.sp reads too.
 */
public class PreferenceUtils {

	public static void setPrefBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setPrefString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
