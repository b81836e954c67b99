/*
 * Base activity of the screens. onCreate initialises ConnectivityCheck and calls the
 * setContentView() hook. It then either hides the action bar or shows the Up arrow, according to
 * isToolbarEnabled and isParentReachable. The Up item resolves getParentClassNamesArray() to the
 * first loadable class other than the running one and restarts it with FLAG_ACTIVITY_CLEAR_TOP.
 * Subclasses override the remaining hooks.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows the
 * action bar with an Up arrow when a parent screen is reachable, and declares the hooks that the
 * screens override.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether an activity's configured parent exists.
     */
    public static class ParentChecker {
        /**
         * Reachable means that getParentClass resolved at least one configured name to a loadable
         * class other than the caller's own class.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentClass() != null;
        }
    }

    /** The first configured parent class that exists and is not this screen, or null. */
    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // Names are tried in array order. A name that resolves to this very class is
                // skipped, so a screen never becomes its own parent.
                Class<?> parent = Class.forName(name);
                if (parent != getClass())
                    return parent;
            } catch (ClassNotFoundException ignored) {
                // not part of this build
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityCheck.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            else
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's content view; called by onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** There are no common menu items, so addCommonItems changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instance and finishes the screens above it,
            // and finish() removes this one. With no parent, the item falls through to the default
            // handling.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty by default, so getParentClass finds nothing and the Up item does nothing unless a
     * subclass supplies names.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called when ads may load; there is no ad service. */
    public void onDelayedAdLoad() {
    }

    /** Called with toolbar colours taken from artwork; nothing supplies them. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }
}
