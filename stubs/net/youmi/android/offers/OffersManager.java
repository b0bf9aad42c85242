/*
 * Stand-in for the Youmi offers wall, which no registry serves: it shows no offers and changes
 * nothing.
 */
package net.youmi.android.offers;

import android.app.Activity;
import android.content.Context;

public class OffersManager {

    public static OffersManager getInstance(Context context) {
        return new OffersManager();
    }

    public void onAppLaunch() {
    }

    public void onAppExit() {
    }

    public void showOffersWallDialog(Activity activity) {
    }
}
