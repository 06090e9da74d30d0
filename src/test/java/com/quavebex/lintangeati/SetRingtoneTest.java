/*
 * Drives the screen's track context menu and options menu to check setting a track as ringtone,
 * notification or alarm sound, and sharing it. Each test launches the screen through a
 * ServiceHost, then sets Robolectric shadow state for storage, permissions, an app op and
 * telephony. menu() builds a real context menu, select() clicks a group's entries, and ok() and
 * grant() answer the confirm dialog and the permission screen that follow. sent() pops the intent
 * handed to SetRingtoneService without running it, while host.deliver() runs the service, whose
 * RINGTONE_SET or ERROR broadcasts the receiver from setUp collects into results.
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.google.common.io.ByteStreams.toByteArray;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of SetRingtoneService's action and extra names; results keeps only what follows it,
     * e.g. "RINGTONE_SET".
     */
    static final String P = "com.quavebex.lintangeati.SetRingtoneService.";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    ServiceHost host = new ServiceHost();
    Audio612314 a;
    List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The launch starts playback of the first track, which queues service intents that would
        // otherwise be taken by sent() or delivered by deliver().
        a = Audio612314Test.launch(host);
        // Playback is another job: its requests are dropped.
        while (shadowOf(host.app).getNextStartedService() != null) {
        }
        // Tests start with storage mounted; the no-storage test switches it to "removed" itself.
        ShadowEnvironment.setExternalStorageState("mounted");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An IntentFilter matches only if it lists every category of the intent, so broadcasts
        // sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    void canWrite(boolean allowed) {
        // The mode depends only on allowed, so the screen's check reads this shadow value; calling
        // it again before onActivityResult changes what that return sees.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(23, a.getApplicationInfo().uid, a.getPackageName(), allowed ? 0 : 2);
    }

    void noTelephony() {
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    ContextMenu menu(int position) throws Exception {
        // A framework context menu instance, so onItemContextMenu fills real items with their
        // group ids instead of a fake menu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(a);
        a.onItemContextMenu(menu, position);
        return menu;
    }

    /** The groups of the track info, sound and share entries that the track's menu offers. */
    String groups(int position) throws Exception {
        ContextMenu menu = menu(position);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            // Only group ids below 10 are kept, and each is appended as a digit in menu order. For
            // example, a track menu with info, ringtone, notification, alarm and share gives
            // "61234". Items with larger group ids add nothing.
            groups += menu.getItem(i).getGroupId() < 10 ? menu.getItem(i).getGroupId() : "";
        }
        return groups;
    }

    void select(int group, int position) throws Exception {
        ContextMenu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Every item of the group is clicked, not just the first.
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Checks the confirm dialog's message and presses OK. */
    void ok(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK click's follow-up work is posted to the main looper, so it must run before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers as the system's permission screen does. */
    void grant(int code, int result) {
        // The request code equals the menu group that asked: 3 for alarm and 1 for ringtone in the
        // storage test.
        assertEquals(code, shadowOf(a).getLastRequestedPermission().requestCode);
        // -1 is Activity.RESULT_OK, and the single result is PERMISSION_GRANTED (0) or
        // PERMISSION_DENIED (-1) for the one requested permission.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** The track and type sent to SetRingtoneService, or null. */
    String sent() {
        Intent i = shadowOf(host.app).getNextStartedService();
        // Each call consumes one started intent, so a second call sees the next one. The type
        // defaults to 0 when the extra is missing.
        return i == null ? null : ((AudioItem) i.getParcelableExtra(P + "AUDIO_ITEM")).uri + " " + i.getIntExtra(P + "RINGTONE_TYPE", 0);
    }

    AudioItem item(int position) {
        return ((Playlist) ReflectionHelpers.getField(a, "playlist")).getItem(position);
    }

    byte[] sound(int type) throws Exception {
        // Reads the bytes behind the current default sound of the given RingtoneManager type, so a
        // test can compare them with what was copied.
        return toByteArray(a.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(a, type)));
    }

    @Test
    public void menuOffersSoundsAndAlarmIsCopiedRegisteredAndSet() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Track 1 offers every entry while telephony is present.
        assertEquals("61234", groups(1));
        // Group 3 is the alarm entry. After deliver() runs the service, the alarm default
        // (TYPE_ALARM = 4) must hold the bytes of bell.wav.
        select(3, 1);
        host.deliver();
        assertArrayEquals(toByteArray(a.getAssets().open("bell.wav")), sound(4));
        assertEquals("[RINGTONE_SET]", results.toString());
    }

    @Test
    public void remoteTrackIsSetAndFailureGivesError() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // Port 0 picks a free port, and every path answers 200 with the four bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The remote URI succeeds and the missing local file fails. Both target type 2, so the
            // notification sound must still hold the remote body after the failure, and the
            // broadcasts arrive in order.
            for (String uri : new String[]{base + "n.mp3", "/nowhere/x.wav"}) {
                a.startService(new Intent(a, SetRingtoneService.class).putExtra(P + "RINGTONE_TYPE", 2)
                        .putExtra(P + "AUDIO_ITEM", new AudioItem("N", null, uri, TrackType.TRACK)));
                host.deliver();
            }
        } finally {
            server.stop(0);
        }
        assertArrayEquals(body, sound(2));
        assertEquals("[RINGTONE_SET, ERROR]", results.toString());
    }

    @Test
    public void writeSettingsScreenResumesTheActionOnlyWhenGranted() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Storage is granted, so only the write-settings check stands in the way and the confirm
        // dialog comes first.
        canWrite(false);
        select(2, 0);
        ok(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.quavebex.lintangeati", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        canWrite(true);
        // The result code is ignored; the pending notification set for track 0 resumes only
        // because the op now reads as allowed.
        a.onActivityResult(50, 0, null);
        assertEquals("chime.wav 2", sent());
        // Not granted on return: dropped.
        canWrite(false);
        select(3, 0);
        ok(R.string.write_settings_permission_request);
        // Returning while still denied drops the pending action, so the later return with the op
        // allowed finds nothing to resume.
        a.onActivityResult(50, 0, null);
        canWrite(true);
        a.onActivityResult(50, 0, null);
        assertNull(sent());
    }

    @Test
    public void storageRequestWithRationaleSetsTheSoundOnGrant() throws Exception {
        // Storage is not granted here, so choosing alarm asks for it with request code 3; a denial
        // sends nothing.
        select(3, 2);
        grant(3, -1);
        assertNull(sent());
        select(3, 2);
        grant(3, 0);
        assertEquals("tick.wav 4", sent());
        // When a rationale is due, the ringtone entry first shows the file-save explanation dialog
        // and requests only after OK.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 2);
        ok(R.string.file_save_permission_request);
        grant(1, 0);
        assertEquals("tick.wav 1", sent());
    }

    @Test
    public void noStorageLiveStreamOrNoTelephonyGiveToasts() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState("removed");
        select(2, 0);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");
        item(0).trackType = TrackType.LIVE_STREAM;
        select(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // A menu shown with telephony; without, it has no ringtone.
        ContextMenu menu = menu(1);
        noTelephony();
        assertEquals("6234", groups(1));
        a.onContextItemSelected(menu.getItem(1));
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(sent());
    }

    String share(int position) throws Exception {
        // A negative position uses the options menu's share, which shares the current track; any
        // other position uses the track menu's share group 4.
        if (position < 0) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        } else {
            select(4, position);
        }
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.SEND", intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheNowPlayingTextOfTheTrack() throws Exception {
        // The options menu shares the current track: the first, autoplayed at launch.
        assertEquals("Listening to Chime", share(-1));
        AudioItem item = item(1);
        // Empty or null artist, album and year are skipped inside the parentheses. A null title
        // leaves only the URI. An empty title with no URI falls back to "Sounds".
        String[][] cases = {
                // title, artist, album, year, uri, shared text
                {"Bell", "A", "B", "1999", null, "Bell (A, B, 1999)"},
                {"Bell", null, "B", "1999", null, "Bell (B, 1999)"},
                {"Bell", "", null, "1999", null, "Bell (1999)"},
                {"Bell", "A", null, null, "http://h/b.mp3", "Bell (A) http://h/b.mp3"},
                {null, "A", null, null, "http://h/b.mp3", "http://h/b.mp3"},
                {"", null, null, null, null, "Sounds"},
        };
        for (String[] c : cases) {
            item.title = c[0];
            item.artist = c[1];
            item.album = c[2];
            item.year = c[3];
            item.uri = c[4];
            assertEquals("Listening to " + c[5], share(1));
        }
    }
}
