/*
 * Static lookups of the app's name and theme resource for the screens; the class holds no state
 * and cannot be instantiated.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;

/**
 * The app's name and theme, as the screens show them.
 */
public final class AppAppearance {
    private AppAppearance() {
    }

    /** The app's name, for share and now-playing texts; it reads the same in every theme. */
    public static String getAppName(Context context, int theme) {
        // The theme argument is not read.
        return context.getString(R.string.app_name);
    }

    /** The theme the app runs in (the application's theme in the manifest). */
    public static int getDefaultTheme(Context context) {
        // This is 0 when the manifest gives the application no theme.
        return context.getApplicationInfo().theme;
    }
}
