/*
 * Robolectric test of the Audio612314 screen. launch calls host.bindScreenServices, then builds
 * the activity through setup. It idles the main looper so work posted during startup, including
 * list layout, has run before any assertion.
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio612314Test {
    static Audio612314 launch(ServiceHost host) {
        host.bindScreenServices();
        Audio612314 activity = Robolectric.buildActivity(Audio612314.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(Audio612314 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchListsTheTracksWithIdleControls() {
        ServiceHost host = new ServiceHost();
        Audio612314 activity = launch(host);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio612314_track_titles);
        // One row per entry in the titles array. The loop below reads children by index, so it
        // relies on every row being laid out.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], row.getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // A fresh launch binds the service (Robolectric records the bind as a start), then asks
        // it to play the first track.
        assertEquals("com.quavebex.lintangeati.audio.action.START", shadowOf(host.app).getNextStartedService().getAction());
        // Each getNextStartedService call consumes one recorded start, so START must be taken
        // before PLAY can be read.
        Intent autoplay = shadowOf(host.app).getNextStartedService();
        assertEquals("com.quavebex.lintangeati.audio.action.PLAY", autoplay.getAction());
        // The -1 default tells a missing extra apart from an explicit index 0.
        assertEquals(0, autoplay.getIntExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", -1));
    }
}
