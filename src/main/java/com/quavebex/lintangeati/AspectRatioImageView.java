package com.quavebex.lintangeati;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A {@link ImageView} implementation that sizes itself to keep the aspect
 * ratio of its drawable. The maximum size can be limited to a fraction of the
 * size of an ancestor view, identified by a configured view ID.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0 (value 1) of the flags read below enables width-driven sizing and bit 1 (value 2)
     * height-driven sizing; a value of 3 enables both, so the image fits inside both limits.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
                defStyle, 0);
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1 << 1) == 1 << 1);
        // NO_ID means no ancestor is configured, which skips the ancestor lookup in onMeasure.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0; with both at 1 the ancestor limit is never applied.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value is read before recycling, because the TypedArray must not be used after
        // recycle().
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (pl + pr);
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (pt + pb);
        
        // Is an ancestor also supposed to be used in computing the maximum size?
        if (parentViewId != View.NO_ID 
                && (widthRatio != 1 || heightRatio != 1)) {
            // Limit the maximum width/height to the scaled width/height of the
            // ancestor with the configured ID.
            View parent = (View)getParent();
            // Walks up from the nearest parent; only the first ancestor with the ID is used,
            // because the loop breaks there.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    // A matching ancestor without layout params ends the search without limiting
                    // anything.
                    if (lp != null) {
                        // Use the ancestor's layout dimensions if given, otherwise its
                        // measured dimensions.
                        double parentWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
                        // Only a positive layout size counts, so MATCH_PARENT (-1), WRAP_CONTENT
                        // (-2) and 0 fall back to the measured size, which may still be from an
                        // earlier pass.
                        double parentHeight = (lp.height > 0) ? lp.height : parent.getMeasuredHeight();
                        
                        // Scale by the ratio and subtract this view's padding; only a
                        // positive result limits the available space.
                        parentWidth *= widthRatio;
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 10 + 10
                        // give a content limit of 480.
                        parentWidth -= (pl + pr);
                        // The limit only ever shrinks the available space and never enlarges it.
                        if (parentWidth > 0 && availableWidth > parentWidth) {
                            availableWidth = parentWidth;
                        }
                        parentHeight *= heightRatio;
                        parentHeight -= (pt + pb);
                        if (parentHeight > 0 && availableHeight > parentHeight) {
                            availableHeight = parentHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        
        Drawable d = getDrawable();
        if (d == null) {
            // Use default behavior as there is no drawable to resize
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        if (useWidthRatio && useHeightRatio) { 
            // Compute dimensions based on the original aspect ratio of the
            // image
            double origWidth = d.getIntrinsicWidth();
            double origHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so they use plain ImageView
            // measuring.
            if (origWidth <= 0 || origHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Scale by the smaller factor so the image fits in both directions
            double sx = Math.abs(availableWidth / origWidth);
            double sy = Math.abs(availableHeight / origHeight);
            double scale = Math.min(sx, sy);
            // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added back
            // because the spec covers the whole view.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)((origWidth * scale) + 0.5) + (pl + pr), 
                            MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec((int)((origHeight * scale) + 0.5) + (pt + pb), 
                            MeasureSpec.EXACTLY));
        } else if (useWidthRatio) {
            double origWidth = d.getIntrinsicWidth();
            if (origWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Example: 300 available and a 600x400 image give a height of 200. The width spec is
            // passed on unchanged, so an ancestor width limit only affects the derived height.
            double desiredHeight = availableWidth * d.getIntrinsicHeight() / origWidth;
            super.onMeasure(widthMeasureSpec, 
                    MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + (pt + pb), 
                            MeasureSpec.EXACTLY));
        } else if (useHeightRatio) {
            double origHeight = d.getIntrinsicHeight();
            if (origHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Mirrors the width case, for example 400 available and a 600x400 image give a width
            // of 600.
            double desiredWidth = availableHeight * d.getIntrinsicWidth() / origHeight;
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + (pl + pr), 
                            MeasureSpec.EXACTLY), 
                    heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
