/*
 * Builds the home list. Each entry of TITLES is resolved to a string and shown in a plain
 * ListView, and a tap starts the screen whose simple class name sits at the same index of SCREENS.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: lists the audio screens and opens the chosen one. The screens name it as their
 * parent (activity_000_classes).
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to TITLES: list position i opens SCREENS[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] SCREENS = {"Audio368105", "Audio368109", "Audio368121", "Audio368130",
            "Audio368133", "Audio368624"};
    private static final int[] TITLES = {R.string.Audio368105_activity_title, R.string.Audio368109_activity_title,
            R.string.Audio368121_activity_title, R.string.Audio368130_activity_title,
            R.string.Audio368133_activity_title, R.string.Audio368624_activity_title};

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is getPackageName() plus "." plus the entry; position 0, for example,
        // gives the package name followed by ".Audio368105". No check is made before
        // startActivity.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
