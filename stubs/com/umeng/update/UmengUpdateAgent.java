/*
 * Stand-in for Umeng's update service, which no registry serves: it checks for no update and
 * changes nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }
}
