/*
 * Sizes an ImageView so its content keeps the drawable's proportions, using flags and ratios read
 * from XML attributes when the view is built. onMeasure first takes the spec sizes minus padding
 * as the available content box. It then optionally shrinks that box to a fraction of a named
 * ancestor's size. Finally it derives one or both exact dimensions from the drawable's intrinsic
 * aspect and passes them to ImageView's own measuring.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView view class that adjusts height or width to ensure a specific
 * aspect ratio of the image it contains.
 */
@SuppressWarnings("WeakerAccess")
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of adjustMode; with only this flag the incoming width spec is kept and the
     * height is derived from it.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2 of adjustMode; an adjustMode of 3 sets both flags, and the view then fits the
     * drawable inside the available box.
     */
    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose size, scaled by the ratios, caps the available space; -1 means no
     * ancestor is consulted.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's size allowed for this view; both ratios default to 1.0, and when
     * both are 1.0 the ancestor search is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Creates a new instance of AspectRatioImageView
     *
     * @param context A Context object
     * @param attrs   An AttributeSet object associated with the view
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance of AspectRatioImageView
     *
     * @param context  A Context object
     * @param attrs    An AttributeSet object associated with the view
     * @param defStyle The default style
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // All values must be read before the array is recycled below.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed so the aspect math works on content size, and added back when the
        // exact specs are built.
        int px = getPaddingLeft() + this.getPaddingRight();
        int py = getPaddingTop() + this.getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - px;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - py;

        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the parents until the id matches; if none matches, the bounds stay at the
            // spec sizes.
            while (v != null) {
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size; otherwise the ancestor's last
                        // measured width is used. Example: ancestor width 600, ratio 0.5 and
                        // horizontal padding 20 give a bound of 280.
                        double mw = (lp.width > 0 ? lp.width : v.getMeasuredWidth())
                                * widthRatio - px;
                        double mh = (lp.height > 0 ? lp.height : v.getMeasuredHeight())
                                * heightRatio - py;

                        // The ancestor can only narrow a bound, and a non-positive result is
                        // ignored.
                        if (mw > 0 && maxWidth > mw)
                            maxWidth = mw;
                        if (mh > 0 && maxHeight > mh)
                            maxHeight = mh;
                    }
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        // With no drawable or no adjust flag set, ImageView measures from the original specs.
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Scale factor that fits the drawable in both bounds. Example: bounds 300x400
                    // and a 200x100 drawable give k = min(1.5, 4) = 1.5, so 300x150 plus padding,
                    // both EXACTLY; adding 0.5 before the cast rounds to nearest.
                    double k = Math.min(
                            Math.abs(maxWidth / w),
                            Math.abs(maxHeight / h)
                    );
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w * k + 0.5) + px, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * k + 0.5) + py, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables reporting a non-positive intrinsic size are measured normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Height follows the drawable's aspect at the available width. Example: width
                    // 300 and a 200x100 drawable give 150, plus vertical padding.
                    double h = maxWidth * d.getIntrinsicHeight() / w;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + h) + py, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Width follows the aspect at the available height, while the height spec
                    // passes through unchanged.
                    double w = maxHeight * d.getIntrinsicWidth() / h;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + w) + px, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
