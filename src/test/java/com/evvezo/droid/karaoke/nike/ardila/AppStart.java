/*
 * Boots the launcher activity under Robolectric and prints its title and every row of its screen
 * list. When the screen property is set, it finds that screen's title string, clicks the matching
 * launcher row, builds the activity from the intent the launcher started, and prints the screen's
 * track rows, its now-playing line and its visible controls. AppHost supplies the launcher list
 * and the track list, and its settle() runs between building the screen and reading it. Nothing is
 * asserted; all output goes to standard out.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here (README): prints what the launcher shows and,
 * given -Dscreen=AudioNNNNNN, opens that screen from the launcher and prints its title, rows and
 * controls. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView screens = AppHost.screens(launcher);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < screens.getCount(); i++)
            System.out.println("  " + screens.getItemAtPosition(i));
        String name = System.getProperty("screen");
        if (name == null || name.isEmpty())
            return;
        // The screen name picks a string resource named name plus "_activity_title". For example,
        // -Dscreen=AudioX reads AudioX_activity_title. If no such resource exists, getIdentifier
        // gives 0, and getString(0) throws Resources.NotFoundException.
        String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string",
                launcher.getPackageName()));
        int position = 0;
        // The launcher row is found by comparing each item with the title string, starting from
        // the first row.
        while (!title.equals(screens.getItemAtPosition(position)))
            position++;
        // A null view is enough to fire the launcher's item listener. Robolectric records the
        // activity it starts instead of launching it, which is why the next line can fetch the
        // intent.
        screens.performItemClick(null, position, position);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        // The class named by the intent's component is loaded by reflection, and the activity is
        // built with that same intent, so the screen sees the extras the launcher put on it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                .setup().get();
        host.settle();
        System.out.println();
        System.out.println(screen.getTitle());
        RecyclerView list = AppHost.trackList(screen);
        // Only the rows the RecyclerView has laid out as children are printed, not every item its
        // adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("  [" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText() + "]");
        StringBuilder controls = new StringBuilder("  controls:");
        // Each control is printed by its resource entry name, and only when it is VISIBLE, so
        // hidden buttons are left out of the line.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = (ImageButton) screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE)
                controls.append(' ').append(screen.getResources().getResourceEntryName(id));
        }
        System.out.println(controls);
    }
}
