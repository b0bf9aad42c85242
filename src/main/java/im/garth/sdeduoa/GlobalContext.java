/*
 * Application subclass that serves as a process-wide singleton. onCreate records the instance and
 * the default SharedPreferences in static fields, and BaseActivity's preference helpers read that
 * static sp. It also keeps a list of registered activities that exit() finishes before notifying
 * the analytics and offers libraries. Display metrics are cached from whichever activity
 * setActivity last stored; until one is set, a fixed fallback is returned. The notify-service flag
 * and the current-activity references are plain state for callers to set and read.
 */
package im.garth.sdeduoa;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import net.youmi.android.offers.OffersManager;

public final class GlobalContext extends Application {
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static GlobalContext globalContext = null;
    /**
     * Activities are added and removed by callers; exit() finishes whatever is still listed.
     */
    private List<Activity> activityList = new LinkedList<>();
    public boolean flagNotifyService = false;
    private Activity activity = null;
    private Activity currentRunningActivity = null;
    private DisplayMetrics displayMetrics = null;
    private Handler handler = new Handler();
    /**
     * Static and public, so BaseActivity reads it directly; it is only set once onCreate has run.
     */
    public static SharedPreferences sp;

    public void setFlagNotifyService(boolean flag) {
        this.flagNotifyService = flag;
    }

    public boolean getFlagNotifyService() {
        return this.flagNotifyService;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public boolean removeActivity(Activity activity) {
        return activityList.remove(activity);
    }

    /**
     * Each listed activity is finished, then MobclickAgent and OffersManager are told the app is
     * ending.
     */
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        MobclickAgent.onKillProcess(this);
        OffersManager.getInstance(this).onAppExit();
    }

    /**
     * Creates sp on first use if it is still null; this depends on globalContext already being
     * set.
     */
    public static SharedPreferences getSharedPreferences() {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(globalContext);
        }
        return sp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = this;
        // Assigned here so the static helpers and BaseActivity can use it as soon as the
        // application is created.
        sp = PreferenceManager.getDefaultSharedPreferences(globalContext);
    }

    public static GlobalContext getInstance() {
        return globalContext;
    }

    public Handler getUIHandler() {
        return handler;
    }

    public DisplayMetrics getDisplayMetrics() {
        // Cached after the first successful read from an activity; later rotations or size changes
        // are not picked up.
        if (displayMetrics != null) {
            return displayMetrics;
        }
        Activity a = getActivity();
        if (a != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metric = new DisplayMetrics();
            display.getMetrics(metric);
            displayMetrics = metric;
            return displayMetrics;
        } else {
            // A fallback of 480 by 800 pixels used when no activity is set; it is not cached, so a
            // later call retries once an activity exists.
            DisplayMetrics metric = new DisplayMetrics();
            metric.widthPixels = 480;
            metric.heightPixels = 800;
            return metric;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public Activity getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    public void setCurrentRunningActivity(Activity currentRunningActivity) {
        this.currentRunningActivity = currentRunningActivity;
    }

    public void int2sp(String key, int value) {
        // commit blocks until the write finishes; the other setters below behave the same.
        sp.edit().putInt(key, value).commit();
    }

    public int sp2int(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void boolean2sp(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public boolean sp2boolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void string2sp(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public String sp2string(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public String sp2string(String key) {
        return sp2string(key, "");
    }

    public void long2sp(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }

    public long sp2long(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

}
