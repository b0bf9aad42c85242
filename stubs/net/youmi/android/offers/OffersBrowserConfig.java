/*
 * Stand-in for the Youmi offers wall's settings, which no registry serves: it keeps nothing.
 */
package net.youmi.android.offers;

public class OffersBrowserConfig {

    public static void setBrowserTitleText(String title) {
    }

    public static void setPointsLayoutVisibility(boolean visible) {
    }
}
