/*
 * Gives the app's display name: the label resource when the manifest sets one (labelRes above 0),
 * otherwise the package manager's label for the application info.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;

/**
 * The app's name for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static CharSequence getAppName(Context context, int labelResId) {
        return labelResId > 0 ? context.getText(labelResId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}
