/*
 * Stand-in for the Youmi ad service, which no registry serves: it shows no ads and changes
 * nothing.
 */
package net.youmi.android;

import android.content.Context;

public class AdManager {

    public static AdManager getInstance(Context context) {
        return new AdManager();
    }

    public void init(String appId, String appSecret) {
    }
}
