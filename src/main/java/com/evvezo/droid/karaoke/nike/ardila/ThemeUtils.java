/*
 * Reads theme attributes and derives contrasting and dimmed colours for controls drawn over a
 * themed background.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the playback controls, taken from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Reference attributes are followed to the final value because resolveRefs is true.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // If the attribute is missing, value.data keeps its initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The background colour of a theme overlay such as the toolbar theme. */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground});
        // Falls back to white when the overlay sets no background colour; recycle hands the
        // TypedArray back once the colour is read.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** White on a dark background, near-black on a light one. */
    public static int getContrastColor(int background) {
        // Luminance below 0.5 counts as dark, so a mid grey 0x808080, with luminance about 0.22,
        // gets white.
        return ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : 0xDE000000;
    }

    /** The active colour halfway towards the background. */
    public static int getInactiveColor(int background, int active) {
        // A ratio of 0.5 averages each channel and truncates, so white over black gives
        // 0xFF7F7F7F.
        return ColorUtils.blendARGB(active, background, 0.5f);
    }
}
