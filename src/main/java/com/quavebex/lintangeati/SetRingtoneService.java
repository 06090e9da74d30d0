/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a track, its playlist
 * folder and a sound type from the intent, then copies the track's bytes into the public
 * Ringtones, Notifications or Alarms folder. It registers the copy in MediaStore with the flag
 * matching the type and makes that row the default sound. On Android 10 and later the row is
 * inserted first and the file is written through it; earlier, the file is written to a path and
 * the row is inserted afterwards. A local broadcast reports RINGTONE_SET, or ERROR when any step
 * throws.
 */
package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to public storage, registers it in MediaStore and makes it the default sound of
 * RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm, as in RingtoneManager). Reports RINGTONE_SET
 * or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.quavebex.lintangeati.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.quavebex.lintangeati.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means the phone ringtone.
        int type = intent.getIntExtra("com.quavebex.lintangeati.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default sound has been set, so an exception
        // at any earlier step reports ERROR.
        String action = "com.quavebex.lintangeati.SetRingtoneService.ERROR";
        try {
            // Any type other than 1 or 2 lands in Alarms. For example, 4 goes to Alarms, and so
            // would 7.
            String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For types 1, 2 and 4 exactly one of these three flags is true; for any other value
            // all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The source is opened before anything is created on the output side, so a track that
            // can't be opened leaves no file or MediaStore row behind.
            InputStream in = openTrack(item, folder);
            Uri uri = null;
            String path = null;
            OutputStream out;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore places the file, which is written through its row.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    dir.mkdirs();
                    path = new File(dir, name).getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    out = new FileOutputStream(path);
                }
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closing here flushes the copy before the pre-Q MediaStore insert below reads
                    // the finished file.
                    out.close();
                }
            } finally {
                // Runs even when opening or writing the output throws, so the source stream is
                // closed on every path.
                in.close();
            }
            // path is set only on the pre-Q branch; on Q and later uri already holds the row
            // inserted before writing.
            if (path != null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.quavebex.lintangeati.SetRingtoneService.RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens an asset (under the playlist folder when one is set), a remote URL or a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // An HTTP error status throws here.
            return new URL(item.uri).openConnection().getInputStream();
        }
        if (item.isAsset()) {
            // With folder "bells" and uri "a.ogg" this opens "bells/a.ogg"; a null or empty folder
            // opens "a.ogg" from the asset root.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Neither remote nor an asset: the uri is taken as a filesystem path.
        return new FileInputStream(item.uri);
    }
}
