/*
 * Gives the screens their colour scheme and the subject text for a share with no track.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;

/**
 * The colour scheme of the app theme, and the text the screens share when no track is chosen.
 */
public class ColorUtils {

    /**
     * The theme's accent colour, which identifies the app's colour scheme.
     */
    public static int getColorScheme(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /**
     * The subject of a share with no track. The app has a single colour scheme, named after the
     * app, so every scheme gives the app's name.
     */
    public static String getShareSubject(Context context, int colorScheme) {
        // colorScheme is not read; every scheme gives the same name.
        return context.getString(R.string.app_name);
    }
}
