/*
 * Static helpers that turn theme attributes into colours and theme resources. A caller resolves an
 * attribute to a theme resource and builds that theme. It then reads the text colour from the
 * theme and can mix it with the theme's background for a dimmer "off" tint. getColor reads a
 * colour straight from the context's own theme.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours from themes, for the tints of the music controls.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource an attribute of the context's theme points at (a theme, say), or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final value, so resourceId names
        // the resource that is finally pointed at.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The theme built from a theme resource, such as the one toolbar_theme names. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Passing true forces the style's values over anything the new, empty theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour (white on a dark toolbar); opaque white when it has none. */
    public static int getTextColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The colour mixed half and half with the theme's background colour: the dimmer tint of an
     * indicator that is off. A theme without a background colour leaves the colour as it is.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        // The fallback is the colour itself, so a theme with no background colour averages the
        // colour with itself and returns it unchanged.
        int background = themeColor(theme, android.R.attr.colorBackground, color);
        // Each channel is averaged with integer division. For example, white 0xFFFFFFFF on a black
        // 0xFF000000 background gives (255+0)/2 = 127 per channel, which is 0xFF7F7F7F.
        int red = (((color >> 16) & 0xFF) + ((background >> 16) & 0xFF)) / 2;
        int green = (((color >> 8) & 0xFF) + ((background >> 8) & 0xFF)) / 2;
        int blue = ((color & 0xFF) + (background & 0xFF)) / 2;
        // The alpha comes only from the input colour; the background's alpha is ignored.
        return (color & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /** The colour a colour attribute of the context's theme gives (colorPrimary, say), or 0. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute pointed at a colour resource, so the colour is
        // loaded through the context. Otherwise the value was an inline colour held in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        // A one-element attribute array, so the wanted value is always at index 0.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, so it is returned to the pool even when
            // getColor throws.
            values.recycle();
        }
    }
}
