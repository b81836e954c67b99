/*
 * Measures AspectRatioImageView in "width" adjust mode, where the height is derived from an exact
 * width and the drawable's proportions. Worked case: a 200x100 drawable at exact width 300 gives
 * 300 * 100 / 200 = 150, which fits under the 1000 AT_MOST limit. The second test adds a
 * parentViewId and a widthRatio but sets the view directly as the activity content, so no ancestor
 * carries that id.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void heightFollowsWidthByTheDrawablesRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, "width").build());
        GradientDrawable d = new GradientDrawable();
        // setSize gives the GradientDrawable an intrinsic size of 200x100, a 2:1 ratio, without
        // any bitmap.
        d.setSize(200, 100);
        view.setImageDrawable(d);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, "width").addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        view.setImageDrawable(d);
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The height is the same 150 as without the attributes, so the 0.5 width ratio had no
        // effect when the ancestor id was not found.
        assertEquals(150, view.getMeasuredHeight());
    }
}
