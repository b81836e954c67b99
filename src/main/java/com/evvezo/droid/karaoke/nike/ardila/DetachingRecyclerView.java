/*
 * A RecyclerView that removes its adapter when it is detached from the window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true also removes and recycles the child views
        // already shown, so the detached list keeps no adapter or views bound to it.
        swapAdapter(null, true);
    }
}
