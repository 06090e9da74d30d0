/*
 * Adds a fade-out to a LinearLayout before it goes GONE, and saves and restores its visibility
 * across instance state. The fade length comes from a styled attribute. A call to hide the shown
 * panel sets the hidden flag and starts the fade instead of hiding. When the fade ends, the
 * listener hides the panel for real. Restoring state applies the saved visibility through the
 * superclass, so no fade plays.
 */
package com.quavebex.lintangeati;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Adds the panel's visibility to the superclass state; the fields must be written and read in
     * the same order.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads in the order writeToParcel wrote: superclass state first, then the visibility
            // int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Fade length in milliseconds.
     */
    private int duration = 300;
    /**
     * True only while the fade started by setVisibility(GONE) is running.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // get duration
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is not set, the duration falls back to 300.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();

        // load the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides whatever duration the animation resource itself declares.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Hiding a shown panel (GONE) plays the fade first; {@code hidden} marks the fade as running,
     * so the listener's own setVisibility(GONE) at its end goes straight through.
     */
    @Override
    public void setVisibility(int visibility) {
        // Example: a VISIBLE panel with hidden false gets GONE, so hidden becomes true, the fade
        // starts and visibility is left unchanged. At the end of the fade the listener passes GONE
        // again. Hidden is now true, so the test fails, hidden resets and the superclass applies
        // GONE. A panel already INVISIBLE goes GONE at once.
        if (visibility == View.GONE && !hidden && getVisibility() == View.VISIBLE) {
            hidden = true;
            startAnimation(fadeAnimation);
            return;
        }
        hidden = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    /**
     * The saved visibility comes back at once, without the fade.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        super.setVisibility(ss.visibility);
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor attaches it to the fade.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationEnd(final Animation animation) {
            // Goes through the overridden setVisibility, which lets GONE pass because hidden is
            // still true.
            setVisibility(View.GONE);
        }
    };

}
