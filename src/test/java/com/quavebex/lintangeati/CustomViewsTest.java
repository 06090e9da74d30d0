/*
 * Robolectric tests for two custom views. SlidingPanel hides through a fade that lasts
 * panelDuration milliseconds, 300 when unset, and it must keep its GONE state across a save and
 * restore. AspectRatioImageView sizes itself from its drawable's ratio on the sides chosen by
 * aspectFlags, and can be bounded by an ancestor found through parentId, scaled by widthRatio and
 * heightRatio. fade() times a hide on the looper clock; assertMeasures measures a view under given
 * specs and compares the result as "WxH".
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Hides the panel and returns how long the fade ran on the clock before it was GONE. */
    static long fade(SlidingPanel panel) {
        // Read from the looper clock, which idle() moves forward as the animation's frames run.
        long start = SystemClock.uptimeMillis();
        panel.setVisibility(View.GONE);
        // Asking for GONE only starts the fade; the panel stays VISIBLE until it ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Robolectric runs every frame of the animation, advancing the clock as it goes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        return SystemClock.uptimeMillis() - start;
    }

    static void assertAbout(long expected, long ms) {
        // Accepts from expected up to 49 ms more, allowing for the frame steps of the clock.
        assertTrue(ms + " ms", ms >= expected && ms < expected + 50);
    }

    @Test
    public void panelFadesForItsDurationThenIsGoneAndStaysGoneAfterRestore() {
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "500").build());
        assertAbout(500, fade(panel));
        // A panel with no panelDuration attribute fades for 300 ms.
        assertAbout(300, fade(new SlidingPanel(app, Robolectric.buildAttributeSet().build())));

        // Hierarchy state is stored under the view id, so the saved and the restored panel share
        // id 7.
        panel.setId(7);
        SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);
        // A round trip through a Parcel checks that the saved state survives being written and
        // read back with the panel's class loader.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(states.get(7), 0);
        parcel.setDataPosition(0);
        states.put(7, parcel.readParcelable(SlidingPanel.class.getClassLoader()));
        SlidingPanel restored = new SlidingPanel(app, Robolectric.buildAttributeSet().build());
        restored.setId(7);
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());

        // Shown again, it fades again on the next hide.
        restored.setVisibility(View.VISIBLE);
        assertAbout(300, fade(restored));
    }

    AspectRatioImageView image(String flags, boolean drawable) {
        // The flags string picks which sides follow the ratio; "0" picks none.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags).build());
        if (drawable) {
            // A 600x400 drawable, so the ratio is 3:2.
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(600);
            d.setIntrinsicHeight(400);
            view.setImageDrawable(d);
        }
        return view;
    }

    static void assertMeasures(View view, int w, int h, int width, int height) {
        view.measure(w, h);
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    static int exactly(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
    }

    static int atMost(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.AT_MOST);
    }

    @Test
    public void imageFitsInsideTheAncestorScaledByItsRatios() {
        FrameLayout outer = new FrameLayout(app);
        // The outer frame carries the id that parentId names; the inner one sits between, so the
        // lookup has to pass the direct parent.
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout inner = new FrameLayout(app);
        outer.addView(inner);
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "3")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        // Borrows the 600x400 drawable from a throwaway helper view.
        view.setImageDrawable(image("0", true).getDrawable());
        view.setPadding(10, 10, 10, 10);
        inner.addView(view);
        // Limits 1000 * 0.5 - 20 = 480 wide and 1000 * 0.25 - 20 = 230 high: 600x400 scales by
        // 0.575 to 345x230, plus padding.
        assertMeasures(view, exactly(800), exactly(800), 365, 250);
    }

    @Test
    public void anIdMissingAboveTheImageInAWindowLimitsNothing() {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "1")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.1").build());
        view.setImageDrawable(image("0", true).getDrawable());
        // The view becomes the window's content, where no ancestor carries the recycler id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // The walk up passes the window's root and stops there.
        assertMeasures(view, exactly(300), atMost(1000), 300, 200);
    }

    @Test
    public void eachFlagDrivesItsOwnSide() {
        // Flag 1: an exact width of 300 gives 300 * 400 / 600 = 200 high; flag 2: an exact height
        // of 200 gives 300 wide; flag 3: 900x300 fits the 3:2 image at 450x300, bounded by the
        // height.
        assertMeasures(image("1", true), exactly(300), atMost(1000), 300, 200);
        assertMeasures(image("2", true), atMost(1000), exactly(200), 300, 200);
        assertMeasures(image("3", true), exactly(900), exactly(300), 450, 300);
    }

    @Test
    public void withoutFlagsOrDrawableItMeasuresAsAnImageView() {
        // With no flags it measures as a plain ImageView: the 600 px intrinsic width is capped at
        // 300 and the height stays 400; with no drawable it is 0x0.
        assertMeasures(image("0", true), atMost(300), atMost(1000), 300, 400);
        assertMeasures(image("3", false), atMost(300), atMost(1000), 0, 0);
    }
}
