/*
 * Ad hooks for the screens. loadContentAd only hides the given ad layout and skips a null one;
 * onActivityRestart does nothing.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads no ad and hides the screens' ad area.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
