/*
 * Stand-in for the ad network behind the screens' ad slot: it shows no ad and leaves the slot
 * (the screen's contentAdLayout) empty, so the screens run as they would without an ad.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the layout; shows none. */
    public static void showIn(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads shown; there are none. */
    public static void refresh() {
    }
}
