/*
 * Stateless helpers used to colour the music controls. The colour readers return theme values,
 * with 0 meaning the attribute is unset. getTitleColor reads the text colour under a toolbar
 * overlay, and getActiveColor and getInactiveColor keep that colour's RGB while replacing its
 * alpha, the second based on the first.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes and colours from the current theme, and derives the tints of the music
 * controls from the toolbar theme's title colour.
 */
public class ThemeUtils {

    /**
     * The resource id the theme gives attr, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The third argument, true, follows references, so an attribute that points to another
        // attribute or resource resolves to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // resourceId is 0 when the value was given inline rather than through a resource.
        return value.resourceId;
    }

    /**
     * The colour the theme gives attr, either inline or as a colour resource; 0 when unset.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // Inline colour types carry the ARGB value itself in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // Otherwise the value is read as a colour resource; ContextCompat.getColor throws
        // Resources.NotFoundException if the id is not a colour.
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * The primary text colour of the toolbar style styleRes (a theme overlay), which is the colour
     * of the toolbar's title.
     */
    public static int getTitleColor(Context context, int styleRes) {
        // Wrapping the context applies the overlay on top of the current theme, so only attributes
        // the overlay sets change.
        TypedArray a = new ContextThemeWrapper(context, styleRes).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // White is returned if the overlay theme leaves textColorPrimary unset.
        int color = a.getColor(0, Color.WHITE);
        // TypedArrays are pooled, so this one must be recycled after use.
        a.recycle();
        return color;
    }

    /**
     * The title colour at the 87% opacity of primary text (alpha 0xDF).
     */
    public static int getActiveColor(int titleColor) {
        // For example 0xFF212121 becomes 0xDF212121; 0xDF is 223, about 87% of 255.
        return (titleColor & 0x00FFFFFF) | 0xDF000000;
    }

    /**
     * The title colour at half the opacity of the active tint, for controls that are turned off.
     */
    public static int getInactiveColor(int titleColor, int activeColor) {
        // For example, an active alpha of 0xDF gives 223 / 2 = 111 = 0x6F, so 0xFF212121 becomes
        // 0x6F212121.
        return (titleColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
