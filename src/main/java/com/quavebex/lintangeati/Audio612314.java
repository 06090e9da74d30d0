/*
 * Shows a screen that lists audio tracks in a RecyclerView and controls their playback through a
 * bound AudioService, with downloads and cached copies handled by a bound AudioCacheService.
 * onStart binds the player and registers local broadcast receivers. The cache service is bound
 * only from the player's connection callback. onStop saves the playlist, cancels the cache sync,
 * unbinds both services and unregisters every receiver. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio612314_PlaylistManager, which hands the result
 * back through its static current playlist and a broadcast. Long-press menus encode the action as
 * the menu group and the track position as the item id, and onContextItemSelected dispatches on
 * both, with ringtone-type choices carried across permission prompts by the pending fields.
 */
package com.quavebex.lintangeati;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the three listener interfaces so that refreshList can pass this activity to
 * PlaylistAdapter as its click, item-click and context-menu listener. Most state lives in fields
 * that the callbacks, receivers, service connections and the background cache task below read and
 * write.
 */
public class Audio612314 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Called with the tapped row's position, which is used directly as the playlist index for
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position is dropped here, so playTrack never receives one from a tap.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the action as its group id and
     * the row position as its item id, and onContextItemSelected reads both back. For example, a
     * long press on row 4 holding a remote, uncached, non-live track that is not playing yields
     * entries such as (11, 4) download and play, (12, 4) download and (14, 4) play. The ringtone,
     * notification, alarm and share entries are added when their flags allow.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position the menu is left without a header or any
        // entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The track's title heads the menu and the track-info entry is added only when the item
        // exists; otherwise a generic title is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs hasTelephony, the same test setAsRingtone makes before it
        // starts SetRingtoneService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache and player entries are offered where their handlers in onContextItemSelected act.
        if (item != null && item.isRemote() && !item.trackType.isLiveStream() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
            // With no cache service bound the cached state cannot be checked, so both download
            // entries are offered; their handlers then start AudioCacheService with an intent
            // instead of calling it.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Without an item or a cache service the status counts as NONE, so the cancel entry
        // appears only for a track that the bound service reports as queued or downloading.
        CacheItem.Status cacheStatus = item != null && audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
        if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // current is true only when the player holds this same playlist and the row is its current
        // index. That row gets pause (16) while playing; every other row, and a current row that
        // is paused or stopped, gets play (14).
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop (17) is added only for the current row, and only while the player is not stopped.
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind (18) is offered for every row once the player is bound; for a row that is not
        // current its handler only resets the saved progress.
        if (audioService != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Delete download (19) requires the bound cache service to report the track as cached.
        if (item != null && audioCacheService != null && audioCacheService.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the files on storage and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it and onPostExecute reads the list through it.
         */
        Audio612314 owner;

        /**
         * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
         * entry was rewritten. With the player bound it also matches each track's status to
         * playback; without it only the cached flag and the DOWNLOADED status are checked against
         * storage.
         */
        @Override
        protected final Object doInBackground(Object args[]) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because files are only checked for existence.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // When DownloadPolicy allows downloads now, queued tracks are started during this
                // pass.
                boolean cacheAhead = DownloadPolicy.canDownloadNow();

                if (owner.audioService != null) {
                    // playingPlaylist says whether the player holds this same playlist. When it
                    // does not, a placeholder item stands in, and since isSame is only read
                    // together with playingPlaylist, no row is then treated as the playing one.
                    final boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem item;
                    if (playingPlaylist) {
                        item = owner.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    int length = owner.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // between tracks.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem anItem = owner.playlist.getItem(i);
                        if (anItem != null) {
                            String itemUrl = anItem.uri;
                            boolean isSame;
                            // isSame holds when both URIs are present and match case-insensitively
                            // after AudioItem.normalizeUri; a missing URI on either side counts as
                            // different.
                            if (item == null || anItem.uri == null || item.uri == null
                                    || !AudioItem.normalizeUri(anItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(item.uri))) {
                                isSame = false;
                            } else {
                                isSame = true;
                            }

                            // Only tracks whose cache entry is loaded get the storage and status
                            // checks; the playback part below still runs for every track.
                            if (owner.audioCacheService.isLoaded(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                                // A track flagged cached whose file is gone, or whose storage is
                                // unmounted, loses the flag. A track marked DOWNLOADED without the
                                // flag gets the flag back when its file exists, or drops to NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    if (!(externalStorageMounted && owner.cacheFileExists(cacheItem.filePath))) {
                                        owner.audioCacheService.setFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageMounted && owner.cacheFileExists(cacheItem.filePath)) {
                                        owner.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // A queued remote, non-live track starts downloading only when
                                // cacheAhead allows it. A track still marked PLAYING or STREAMING
                                // is set to STOPPED once the player is on another track or another
                                // playlist.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (cacheAhead && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (anItem.isRemote() && !anItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(anItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!playingPlaylist || !isSame)) {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current track takes STREAMING or PLAYING from
                            // isStreaming while it plays, and PAUSED while paused; in any other
                            // player state its status is left as found.
                            if (playingPlaylist && isSame) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player not bound: the same storage checks as above, without any playback
                    // status. Tracks needing no change reach continue, so changed becomes true
                    // only after a write.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem anItem = owner.playlist.getItem(i);
                        if (anItem != null) {
                            String itemUrl = anItem.uri;
                            if (owner.audioCacheService.isLoaded(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (externalStorageMounted && owner.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && owner.cacheFileExists(cacheItem.filePath)) {
                                        owner.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the list is redrawn; a cancelled
            // task, or one that changed nothing, leaves the adapter alone.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.quavebex.lintangeati.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavebex.lintangeati.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each LOADED broadcast starts a fresh CacheSyncTask and stores it in cacheSyncTask, where
     * onStop can cancel it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for LOADED: the cache file is in, so the list is reconciled with it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio612314.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Receives the outcome of load, expand, save and error requests made to
     * Audio612314_PlaylistManager. The playlist itself is not in the intent; it is read from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String status;
            if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // autoSync is worked out before the playlist field is replaced: it is true when
                // the player is bound and holds either no playlist or the one this screen showed
                // until now, so the player then follows the newly loaded copy.
                boolean autoSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current repeat and shuffle modes, read first from preferences, overwrite
                // those stored in the loaded playlist, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio612314_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is handed back to the manager with a SAVE request for
                    // Audio612314_playlist.json.
                    savePlaylist();

                    if (autoSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist restarts the blinking time label, as the
                    // audio connection does on bind.
                    if (Audio612314.this.audioService != null && Audio612314.this.isPlayingPlaylist() && Audio612314.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is rebuilt from
                // the resource arrays by expandPlaylist, which is answered with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist except the save, because expandPlaylist
                // already asks the manager to save after expanding. The refresh indicator is
                // hidden even when no playlist came back.
                boolean autoSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio612314_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.quavebex.lintangeati.PlaylistManager.extra.STATUS")) != null) {

                // The status extra is parsed with PlaylistStatus.valueOf, so it must hold an enum
                // constant name. Only ERROR_EXPANDING has an effect, hiding the refresh indicator
                // that expandPlaylist showed.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Builds the share text for one track. With a title, the artist, album and year follow in
     * brackets, comma-separated and each only when non-empty, then the URI when hasShareableUrl.
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title the bare URI is used and nothing further is appended. An empty result returns "",
     * otherwise the text fills the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String station = item.title;
            if (station == null || station.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artistStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.year;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = station + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artistStr;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + albumStr;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + albumStr;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + yearStr;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying = nowPlaying + yearStr;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = station;
                }
                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Updates the controls from the player's broadcasts, but drops every broadcast while the
     * player holds a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio612314.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.quavebex.lintangeati.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quavebex.lintangeati.extra.STATE");
                intent.getIntExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the player's now-playing text and the pause button, stops
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if (Audio612314.this.audioService != null) {
                            Audio612314.this.setTrackTitle(Audio612314.this.audioService.getNowPlayingText());
                        }
                        Audio612314.this.updatePlayPauseButtons(true);
                        Audio612314.this.resetBlink();
                        if (Audio612314.this.seekBar != null) {
                            Audio612314.this.seekBar.setProgress(0);
                        }
                        Audio612314.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (Audio612314.this.seekBar == null) {
                            Audio612314.this.seekBar = Audio612314.this.findViewById(R.id.seekbar);
                        }
                        if (Audio612314.this.seekBar != null) {
                            Audio612314.this.seekBar.setProgress(0);
                        }
                        Audio612314.this.setCurrentTime("0:00");
                        Audio612314.this.updatePlayPauseButtons(false);
                        Audio612314.this.resetBlink();
                        // On stop a track title is blanked, but the no_track text is left as it
                        // is.
                        if (Audio612314.this.statusText != null && !Audio612314.this.statusText.equals(Audio612314.this.getString(R.string.no_track))) {
                            Audio612314.this.setTrackTitle("");
                        }
                        break;
                    // Playing restarts the one-second progress polling through updateSeekBar.
                    case Playing:
                        Audio612314.this.updateSeekBar();
                        Audio612314.this.updatePlayPauseButtons(true);
                        Audio612314.this.resetBlink();
                        break;
                    case Paused:
                        Audio612314.this.updatePlayPauseButtons(false);
                        Audio612314.this.startBlink();
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn so that they show the player's new
                // state.
                RecyclerView.Adapter adapter = Audio612314.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and the time label together; they are dropped
            // while seekBar is null.
            if ("com.quavebex.lintangeati.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio612314.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.quavebex.lintangeati.extra.SEEK_POSITION", 0);
                    Audio612314.this.seekBar.setProgress(seekPosition);
                    Audio612314.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                return;
            }
            String text;
            // An empty text shows the no_track label. While the player is stopped, a label other
            // than no_track is blanked instead of taking the new text, matching the Stopped case
            // above.
            if ("com.quavebex.lintangeati.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.quavebex.lintangeati.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio612314.this.getString(R.string.no_track);
                } else if (Audio612314.this.audioService != null && Audio612314.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (Audio612314.this.statusText != null && !Audio612314.this.statusText.equals(Audio612314.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audio612314.this.setTrackTitle(text);
                return;
            }
            // Only an ERROR broadcast carrying a message changes anything here, by showing the
            // message as the title; TRACK_CHANGED arrives through the same filter and leaves the
            // screen as it was.
            if (!"com.quavebex.lintangeati.broadcast.TRACK_CHANGED".equals(action) && "com.quavebex.lintangeati.broadcast.ERROR".equals(action) && (text = intent.getStringExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE")) != null) {
                Audio612314.this.setTrackTitle(text);
            }
        }
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the saved group and track go on
     * to the storage permission step; otherwise the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog,
     * updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    private static boolean viewEnabledByDefault = true;
    private static AndromoActivity.ParentChecker viewParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Position of this class in the activity_000_classes array, resolved in onCreate; -1 when not
     * found. ActivityTitles.get uses it for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Scroll offset of the track-info description, saved while dialog 2 is up and applied again by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Texts shown by dialog 2, filled by showTrackInfo and kept across recreation through the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Latest cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", and a restored
     * non-null value makes onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should be up; showTrackInfo sets it, and the dialog's OK button and its
     * cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means nothing is waiting. pendingRequestCode holds the menu group (1, 2 or 3).
     * pendingTrackIndex holds the track index passed to checkPermissionAndSetRingtone.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Screen's playlist. When the player already holds the same playlist on connect, this field
     * takes the player's instance, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Bound player; null before the first connection and after onDestroy. onServiceDisconnected
     * clears only serviceBound, not this field.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A live stream whose URL equals this value gets empty info instead of a query; it is kept
     * across recreation under "LastBad7Html".
     */
    volatile String lastBadStreamUrl;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist comes from Audio612314_PlaylistManager rather than being built in
     * place; onStop and onRestart act on the playlist only then.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh start not opened from the notification; whichever of refreshList and the
     * audio connection first sees both playlist and player checks and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide whether a title may be replaced.
     */
    private String statusText;
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheFetchTask fetchTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single toast reused for every message shown through showToast.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tints for active and inactive controls; applyThemeColors, called from onCreate and
     * onToolbarSwatchReady, recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection and bindRequested marks a bind already asked for;
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects; onStop unbinds that service only then.
     */
    private boolean cacheBound;
    /**
     * Feature switches for the context-menu entries and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time label, flipped by the blinker task.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity, used to post dialog work from the info-fetch paths.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 when absent or already used. It takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, stores the service, refreshes the controls, reconciles the player's playlist
     * with this screen's, performs any pending autoplay, then binds the cache service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio612314.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio612314.this.serviceBound = true;
            // Controls are refreshed first, now that isPlayingPlaylist can see the player.
            Audio612314.this.updateSeekBar();
            if (Audio612314.this.audioService != null && Audio612314.this.isPlayingPlaylist() && Audio612314.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio612314.this.startBlink();
            }
            if (Audio612314.this.playlist != null && Audio612314.this.audioService != null) {
                Playlist servicePlaylist = Audio612314.this.audioService.getPlaylist();
                // A player with no tracks gets this playlist without auto-resume. A player already
                // on the same playlist keeps its instance, which this screen and its adapter
                // adopt. A player on a different non-empty playlist keeps it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio612314.this.audioService.setPlaylist(Audio612314.this.playlist);
                    Audio612314.this.audioService.retryCount = 0;
                    Audio612314.this.audioService.setAutoResume(false);
                } else if (Audio612314.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio612314.this.playlist = servicePlaylist;
                    Audio612314.this.audioService.retryCount = 0;
                    Audio612314.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio612314.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits for the binding. An explicit AutoPlayTrack index wins over
                // starting at track 0, and both flags are cleared once used. As in refreshList,
                // it plays only when the player is stopped, or paused on a different playlist.
                // Nothing is played while playlist is still null; refreshList retries once the
                // playlist arrives.
                boolean idle = Audio612314.this.audioService.isStopped() || (Audio612314.this.audioService.isPaused()
                        && !Audio612314.this.playlist.isSamePlaylist(Audio612314.this.audioService.getPlaylist()));
                if (Audio612314.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio612314.this.playTrack(Audio612314.this.autoPlayTrack);
                    }
                    Audio612314.this.autoPlayTrack = -1;
                    Audio612314.this.autoPlayPending = false;
                } else if (Audio612314.this.autoPlayPending) {
                    if (idle) {
                        Audio612314.this.playTrack(0);
                    }
                    Audio612314.this.autoPlayPending = false;
                }
            }
            Audio612314.this.updateShuffleIcon(Audio612314.this.getShuffleMode());
            Audio612314.this.updateRepeatIcon(Audio612314.this.getRepeatMode());
            // The cache service is bound once the player is, so the cache sync sees both.
            if (!Audio612314.this.cacheBound) {
                Audio612314.this.bindService(new Intent("com.quavebex.lintangeati.AudioCache.action.START", null, Audio612314.this, AudioCacheService.class), Audio612314.this.cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Only serviceBound is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio612314.this.serviceBound = false;
        }
    };
    /**
     * On connect, makes "audio_cache.dat" the service's cache file. A cache loaded under another
     * non-empty name is registered and saved under that name before the switch. A loaded cache
     * with no name is switched with the true flag, and no cache at all with the false flag. When
     * the file is already current nothing changes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio612314.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio612314.this.cacheBound = true;
            AudioCacheService service = Audio612314.this.audioCacheService;
            if (service.cache != null) {
                if (!"audio_cache.dat".equals(service.currentFile)) {
                    if (service.currentFile == null || service.currentFile.length() <= 0) {
                        service.selectCache("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCache(service.currentFile, service.cache);
                        service.save(service.currentFile);
                        service.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                service.selectCache("audio_cache.dat", false);
            }
            // This screen's own cache file is handed to AudioCacheLoader to be merged and deleted.
            // That is skipped when isNotFound reports it, or when it is already the service's
            // current file.
            if (!AudioCacheService.isNotFound(service, "Audio612314_cache.dat") && !"Audio612314_cache.dat".equals(service.currentFile)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.quavebex.lintangeati.extra.FILENAME", "Audio612314_cache.dat");
                intent.putExtra("com.quavebex.lintangeati.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // The list's cache states are brought in line with storage and the player once bound.
            Audio612314.this.cacheSyncTask = new CacheSyncTask();
            Audio612314.this.cacheSyncTask.owner = Audio612314.this;
            Audio612314.this.cacheSyncTask.execute();
        }

        // Clears the bound flag and fetchTask.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio612314.this.cacheBound = false;
            Audio612314.this.fetchTask = null;
        }
    };
    /**
     * startBlink posts this task through the Blinker's handler after its interval and marks it
     * running; resetBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the current-time label between INVISIBLE and VISIBLE, so a
            // paused position blinks.
            if (Audio612314.this.currentTimeView != null) {
                Audio612314.this.currentTimeView.setVisibility(Audio612314.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio612314.this.blinkVisible = !Audio612314.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the player's position on the seek bar and time label, then reschedules itself after
     * 1000 ms only while the player is playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio612314.this.audioService != null) {
                if (Audio612314.this.seekBar != null) {
                    int progress = Audio612314.this.audioService.getCurrentPosition();
                    if (progress != -1) {
                        Audio612314.this.seekBar.setProgress(progress);
                        Audio612314.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio612314.this.seekBar.setProgress(progress);
                        Audio612314.this.setCurrentTime("0:00");
                    }
                    if (Audio612314.this.audioService.isPlaying()) {
                        Audio612314.this.seekBar.postDelayed(Audio612314.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612314_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the same activity_000_classes array that onCreate searches for
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return viewParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the player and starts it at the playlist's current
                // index, or at 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player holds this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                // With no playlist an error toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id is the track position and group id the action, both set in onItemContextMenu. An id
     * of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 differ only in their flag and type. Without write-settings access the
            // user is first sent to the system screen, and onActivityResult resumes with the same
            // group and track.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share uses buildNowPlayingText and falls back to listening_to with this screen's
            // title when the track gives no text.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play builds a PLAY intent for this track and playlist and hands it as
            // the download's autoplay intent. The intent also carries a PendingIntent that starts
            // the manager's load of Audio612314_playlist.json. RequestCodes.next gives each
            // PendingIntent its own request code, since the system reuses a PendingIntent whose
            // intent and code match an existing one.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.quavebex.lintangeati.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.quavebex.lintangeati.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.quavebex.lintangeati.extra.PLAYLIST_MANAGER_PREFIX", Audio612314_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavebex.lintangeati.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio612314_PlaylistManager.createLoadIntent(this, "Audio612314_playlist.json");
                        playIntent.putExtra("com.quavebex.lintangeati.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quavebex.lintangeati.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.quavebex.lintangeati.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavebex.lintangeati.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, by direct call when the cache service is bound or by a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.quavebex.lintangeati.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.quavebex.lintangeati.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadItem(selected.uri);
                        }
                    }
                }
                break;
            // The cache status is checked again when the entry is chosen, as the state may have
            // moved on since the menu was built. The cancel goes to FileDownloader with the URI,
            // the current time and the service's cache file name.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService service = this.audioCacheService;
                        String uri = selected.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status cacheStatus = service.cache.getStatus(uri);
                            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.quavebex.lintangeati.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.quavebex.lintangeati.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.quavebex.lintangeati.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop check again that the row is still the player's current track;
            // otherwise nothing is sent.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind on the current track seeks the player to 0 and resets the saved progress. On
            // any other track it only resets the saved progress, which needs the cache service.
            // The rows are redrawn after either.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service or, when it is unbound, through a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.quavebex.lintangeati.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, resolves activityIndex, restores saved state, decides on
     * autoplay, then starts or builds the playlist. The playlist is requested after the saved
     * flags are restored because showingTrackInfo and the pending item choose its age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612314_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(NO_ID) leaves the inflated view with the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only get
        // this activity as click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout is expected to contain R.id.recycler; later code calls getAdapter on it
        // directly.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The activity index is resolved once by matching the class name against package-prefixed
        // entries. Example: entry "Audio612314" in package "com.quavebex.lintangeati" matches
        // "com.quavebex.lintangeati.Audio612314". No match leaves -1.
        switch (this.activityIndex) {
            case -1:
                String[] allActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
                String baseActivityName = getClass().getName();
                String packagePlusDot = getPackageName() + ".";
                int i = 0;
                int length = allActivityClasses.length;
                while (true) {
                    if (i >= length) {
                        i = -1;
                        break;
                    }
                    if (baseActivityName.equals(packagePlusDot + allActivityClasses[i])) {
                        break;
                    }
                    i++;
                }
                this.activityIndex = i;
                break;
        }

        // Set when an info fetch was under way before recreation; together with showingTrackInfo
        // it forces a zero age limit for the playlist load.
        boolean syncPlayPosition = false;
        // Each value restored here matches a key written in onSaveInstanceState; a non-null status
        // text is shown at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                syncPlayPosition = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a fresh start that did not come from the notification; a
        // recreated activity never auto-plays through this flag.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PlaylistManagerReceiver, while a fixed one is built now from the four resource
        // arrays. When the manager is busy, its coming broadcast brings the playlist, so only the
        // flags are set and the refresh indicator is shown during expansion.
        if (!Audio612314_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is a day, or 0 while track info is showing or being fetched.
                loadPlaylist((this.showingTrackInfo || syncPlayPosition) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same key as expandPlaylist uses.
                builder.key = "Audio612314/playlist_0";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio612314_track_files), resources.getStringArray(R.array.Audio612314_track_titles), resources.getStringArray(R.array.Audio612314_track_descriptions), resources.getStringArray(R.array.Audio612314_track_types));
                builder.playMode = Playlist.PlayMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the refresh flags follow Playlist.isExpandable; a recreated
            // activity keeps the values restored above.
            if (savedInstanceState == null) {
                this.needRefresh = Playlist.isExpandable(this);
                this.playlistExpandable = this.needRefresh;
            }
            if (Audio612314_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while the info is fetched. Dialog 3
     * is removed when a fetch ends or is cancelled, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so the saved state no longer reports
                // the dialog as shown.
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio612314.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio612314.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog; with no running fetch it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio612314.this.infoTask != null) {
                            Audio612314.this.infoTask.cancel(true);
                            Audio612314.this.infoTask = null;
                            Audio612314.this.pendingItem = null;
                            Audio612314.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when needRefresh, and is remembered in refreshItem; an
     * indicator requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is kept on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshIndicator();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns the superclass result for anything not marked handled, including the shuffle items,
     * which set the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // While the player is prepared, the text is its now-playing text, unless empty or
            // no_track, plus the current item's URI when shareable. Otherwise the playlist's
            // current track is described by buildNowPlayingText. An empty text falls back to
            // listening_to with the screen title.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved so that refreshList can scroll back to it.
        saveScrollState();
        this.retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Otherwise its heading,
            // divider and text are GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String text;
                TextView yearText;
                View heading;
                View line;
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    titleText.setText(text);
                }
                View tagHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View tagLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tagText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (tagHeading != null) {
                        tagHeading.setVisibility(View.GONE);
                    }
                    if (tagLine != null) {
                        tagLine.setVisibility(View.GONE);
                    }
                    if (tagText != null) {
                        tagText.setVisibility(View.GONE);
                    }
                } else {
                    if (tagHeading != null) {
                        tagHeading.setVisibility(View.VISIBLE);
                    }
                    if (tagLine != null) {
                        tagLine.setVisibility(View.VISIBLE);
                    }
                    if (tagText != null) {
                        tagText.setText(this.trackInfoArtist);
                        tagText.setVisibility(View.VISIBLE);
                    }
                }
                tagHeading = this.trackInfoView.findViewById(R.id.album_heading);
                tagLine = this.trackInfoView.findViewById(R.id.album_line);
                tagText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (tagHeading != null) {
                        tagHeading.setVisibility(View.GONE);
                    }
                    if (tagLine != null) {
                        tagLine.setVisibility(View.GONE);
                    }
                    if (tagText != null) {
                        tagText.setVisibility(View.GONE);
                    }
                } else {
                    if (tagHeading != null) {
                        tagHeading.setVisibility(View.VISIBLE);
                    }
                    if (tagLine != null) {
                        tagLine.setVisibility(View.VISIBLE);
                    }
                    if (tagText != null) {
                        tagText.setText(this.trackInfoAlbum);
                        tagText.setVisibility(View.VISIBLE);
                    }
                }
                yearText = this.trackInfoView.findViewById(R.id.year_text);
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the dialog's views are laid out;
                    // the offset comes from trackInfoScrollY.
                    final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio612314.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
            return;
        }
        // Starts the metadata fetch for pendingItem. Live streams are queried only when their URL
        // differs from lastBadStreamUrl; otherwise empty metadata is shown.
        if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadStream(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio612314.this.showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastInfoTask fetcher = new ShoutcastInfoTask(streamCallback);
                        this.infoTask = fetcher;
                        fetcher.listener = new Audio612314_StreamMetadataListener(this, item);
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        Audio612314.this.showTrackInfo(item, metadata);
                    }
                };
                // Asset tracks are opened from the app's assets, under the playlist folder when it
                // is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                // empty folder opens "a.mp3". If opening fails, the fetch state is cleared and
                // empty info is posted.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetFetcher = new AssetTrackInfoTask(callback);
                    this.infoTask = assetFetcher;
                    assetFetcher.tagsCallback = new Audio612314_TrackTagsCallback(this, item);
                    assetFetcher.failure = new Audio612314_AssetTagsFailure(this, item);
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetFetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio612314.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is fetched from its URI.
                RemoteTrackInfoTask remoteFetcher = new RemoteTrackInfoTask(callback);
                this.infoTask = remoteFetcher;
                remoteFetcher.tagsCallback = new Audio612314_TrackTagsCallback(this, item);
                remoteFetcher.failure = new Audio612314_RemoteTagsFailure(this);
                remoteFetcher.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so dialog 3 is removed through the
            // handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio612314.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        MenuItem shuffleMode;
        if (shuffleMenuItem != null) {
            shuffleMenu = shuffleMenuItem.getSubMenu();
        } else {
            shuffleMenu = null;
        }
        if (shuffleMenu != null) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_off);
            } else {
                shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_on);
            }
            if (shuffleMode != null) {
                shuffleMode.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;
        MenuItem repeatMode;
        if (repeatMenuItem != null) {
            repeatMenu = repeatMenuItem.getSubMenu();
        } else {
            repeatMenu = null;
        }
        if (repeatMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF's id is also the starting value, so any mode outside the switch checks the off
            // entry.
            int id = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
            }
            repeatMode = repeatMenu.findItem(id);
            if (repeatMode != null) {
                repeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 match the menu groups. Code 3 maps to the alarm type,
                // matching getTypeLabel's alarm case. The pending fields are cleared whatever the
                // result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume and the playlist is refreshed only for the manager-backed kind.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio612314_PlaylistManager.getStoredStatus(this);
            // On return to the screen, an expanded playlist is refreshed and a saved one is
            // reloaded if it is under a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog's scroll view only while dialog 2 is shown;
     * otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.quavebex.lintangeati.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired across start and stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.broadcast.STATE_CHANGED");
            filter.addAction("com.quavebex.lintangeati.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavebex.lintangeati.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavebex.lintangeati.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavebex.lintangeati.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavebex.lintangeati.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavebex.lintangeati.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Resets the controls to idle while the player is not yet bound; the connection calls it
        // again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only for the manager-backed kind, and not while the
        // manager is already saving or expanding.
        if (this.playlistExpandable && !Audio612314_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, since it reads that
        // service.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again; a
        // bind still waiting for its connection is released too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so that these views are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * A color of -1 leaves the controls' background unchanged; the text color is always passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the title view is missing, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The view is looked up once and kept; unlike titleView and seekBar, onStop does not clear it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the player, the playlist and the icon, then stores its enum name under
     * "REPEAT_MODE", which loadRepeatMode reads back with valueOf. A null or empty toast message
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist and gives the player's playlist the same mode,
     * then stores the name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist.
                boolean orderCopied = false;
                // Example: this playlist's order has 5 entries and the player's playlist holds 5
                // items, so the order is copied; with 6 items the player's playlist shuffles
                // itself. The copy is a new ArrayList, so later changes to either order stay
                // separate.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavebex.lintangeati.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL; getShuffleMode falls back to the playlist or the
     * player only when this returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Preferences win; the playlist, then the player, then SEQUENTIAL are used only when
     * loadShuffleMode gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                shuffleMode = this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Preferences win; the playlist, then the player, then OFF are used only when loadRepeatMode
     * gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                repeatMode = this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SHUFFLE only tints the current drawable with the active color; SEQUENTIAL and any other
     * value restore the plain shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
     * drawable. Both active modes end with the active color and OFF with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays, whose ids go in the
     * intent, and to save it to Audio612314_playlist.json. A playlist built with only the key,
     * modes and class name is set through the manager's static setter before the service starts.
     * The result comes back as PLAYLIST_EXPANDED, whose handling hides the indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612314_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio612314/playlist_0";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio612314_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612314_track_files);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612314_track_titles);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612314_track_descriptions);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612314_track_types);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", "Audio612314_playlist.json");
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The manager saves its static current playlist, so this screen's playlist is set there before
     * the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.SAVE", null, this, Audio612314_PlaylistManager.class);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", "Audio612314_playlist.json");
        Audio612314_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Hands the given playlist to the player, keeping the track that is currently playing selected. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                // unchanged is true when this screen's playlist is the player's own instance or
                // every listed field is equal. When it differs and the player's playlist is not
                // the same playlist as the new one, the method returns without handing the new one
                // over.
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.type, current.type) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.extras, current.extras)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if its item is still what the player plays.
                    // Otherwise the playing item is looked up in the new playlist, first by
                    // equals, then by URI ignoring case. Example: the player is on URI "x" at
                    // index 3 and the new list holds it at 5, so the new current index becomes 5.
                    // Only a valid index is applied.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem itemCurrentlyPlaying = this.audioService.getCurrentItem();
                        trackIndex = -1;
                        if (itemCurrentlyPlaying != null) {
                            if (newPlaylist.items != null) {
                                int playlistSize = newPlaylist.items.size();
                                for (int i = 0; i < playlistSize; i++) {
                                    if (itemCurrentlyPlaying.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String urlCurrentlyPlaying = itemCurrentlyPlaying.uri;
                                if (newPlaylist.items != null && urlCurrentlyPlaying != null) {
                                    int playlistLength = newPlaylist.items.size();
                                    for (int j = 0; j < playlistLength; j++) {
                                        if (urlCurrentlyPlaying.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            trackIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied onto the new playlist whenever the player has a
                // playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or gives the
     * existing adapter the current playlist, then restores the scroll. Pending autoplay runs here
     * once both playlist and player exist, and only when the player is stopped, or paused on
     * another playlist, so a track paused on this playlist is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean differentPlaylist;
                if (this.autoPlayTrack >= 0) {
                    differentPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    differentPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's own preferences, or to the top
     * when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 from the layout manager means no row is fully visible and is stored as 0. The player
     * state name and current index go into the same file.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenActionReady records the request.
     * onCreateOptionsMenu applies it once the item has been found.
     */
    private void showRefreshIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Also drops any indicator request still waiting for the menu.
     */
    private void hideRefreshIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True when the player is bound and holds the same playlist as this screen; most controls act
     * on the player only then.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The path is resolved through the cache service, so the check is false whenever that service
     * is not bound.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * The running flag stops a second post while the blinker is already scheduled.
     */
    private void startBlink() {
        if (this.blinker != null) {
            Blinker blink = this.blinker;
            if (!blink.running) {
                blink.handler.postDelayed(blink.task, blink.interval);
                blink.running = true;
            }
        }
    }

    /**
     * The pause button shows only while playing this screen's playlist and the play button
     * otherwise, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The index is set on the playlist first, even without a player. Playback starts only when the
     * adapter has an item at that index and the player reference is set. If serviceBound was
     * cleared by a disconnect, the play intent is also used to bind again; otherwise the controls
     * are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that setTrackTitle looks the view up again.
            this.titleView = null;
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * With no player, or with another playlist playing, every control is reset to idle and the
     * rows are redrawn. Otherwise the seek bar is enabled and, once the player is prepared, its
     * range, position, total time and title are filled, with polling started while playing.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is missing or still the no_track text, so a
                // more specific title set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int progress;
                String timeString;
                progress = this.audioService.getCurrentPosition();
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    timeString = TimeFormatter.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                progress = this.audioService.getDuration();
                if (progress != -1) {
                    timeString = TimeFormatter.format(progress);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Before the player is prepared only the position is reset.
                this.seekBar.setProgress(0);
            }
            // A user drag seeks only when this screen's playlist is the one playing, but the time
            // label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio612314.this.audioService != null) {
                        if (Audio612314.this.isPlayingPlaylist()) {
                            Audio612314.this.audioService.seekTo(progress);
                        }
                        Audio612314.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // updatePlayPauseButtons also checks isPlayingPlaylist, so this shows pause only for
            // this playlist.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stops blinking and makes the label visible; does nothing until the time view has been found.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme when one is set. The inactive color
     * starts equal to the active one and becomes the theme's secondary text color when a toolbar
     * theme exists. Playback buttons and time labels take the active color; the shuffle and repeat
     * indicators take the inactive one until their update methods tint them.
     */
    private void applyThemeColors(int toolbarThemeTextColor) {
        if (toolbarThemeTextColor == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarThemeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = toolbarThemeTextColor;
            }
        } else {
            this.activeColor = toolbarThemeTextColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The type doubles as the permission request code. 1 is ringtone, 2 is notification, and 3 is
     * alarm, which maps to the alarm ringtone type. The pending fields keep the choice across the
     * permission prompt.
     */
    private void checkPermissionAndSetRingtone(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the rationale dialog or the system prompt is shown, and the
        // choice continues in onRequestPermissionsResult with the type as request code. With
        // permission the type is applied at once and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // Any other button drops the pending action.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio612314.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio612314.this.pendingRequestCode);
                                return;
                            default:
                                Audio612314.this.pendingRequestCode = -1;
                                Audio612314.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio612314.this.pendingRequestCode = -1;
                        Audio612314.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, answered in
     * onActivityResult; any other button, or a cancel, drops the pending choice.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quavebex.lintangeati"));
                        Audio612314.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio612314.this.pendingRequestCode = -1;
                        Audio612314.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio612314.this.pendingRequestCode = -1;
                Audio612314.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Requires writable mounted storage and a non-live track. The ringtone type also requires
     * telephony. The work is passed to SetRingtoneService with the playlist folder.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: storage, playlist, valid index, live stream, then telephony for
        // ringtones; the first failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: on a device whose phone type is NONE, a ringtone request shows a
                    // toast, while notification and alarm requests go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavebex.lintangeati.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quavebex.lintangeati.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.quavebex.lintangeati.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Before Android M there is no runtime grant for this, so access counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Unlike CacheSyncTask, read-only storage does not count here, because a
        // file has to be written.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share okListener, which tells them apart by its button argument; leaving the
     * dialog by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,final DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit; onCreate passes a
     * day or 0, onRestart a day. The answer comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.LOAD", null, this, Audio612314_PlaylistManager.class);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", "Audio612314_playlist.json");
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Resets every track-info text and the scroll offset.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = null;
        this.trackInfoArtist = null;
        this.trackInfoAlbum = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Puts the fields into the dialog's views as onPrepareDialog(2) does: a section shows only
     * when its text is non-empty.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView == null) {
            return;
        }
        boolean hasTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0;
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(hasTitle ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        // ids come in threes: heading, divider, text. i / 3 picks the text, and i % 3 == 2 marks
        // the text view. Example: i = 7 is the year divider, shown when texts[2] is non-empty; i =
        // 8 is year_text, which also receives the year. Each id is expected in the view, because
        // the lookups are used directly.
        String[] texts = {this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription};
        int[] ids = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_line, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            String text = texts[i / 3];
            View view = this.trackInfoView.findViewById(ids[i]);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            if (i % 3 == 2) {
                ((TextView) view).setText(text);
            }
        }
    }

    /**
     * Dialog 2 and its view are made by its first showDialog(2). Made here, hidden, so that its
     * views can be filled before it is shown.
     */
    void loadTrackInfoDialog() {
        // Runs only while the view does not exist yet.
        if (this.trackInfoView == null) {
            showDialog(2);
            dismissDialog(2);
        }
    }

    private boolean isNotLastBadStream(String url){
        // True for any non-null URL other than the last one recorded in lastBadStreamUrl.
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * Clears the fetch state, then on the handler removes progress dialog 3, fills the track-info
     * fields and shows dialog 2. Without metadata the title is the item's title and the stream
     * text is empty. With metadata, a non-empty song title follows the item title after two line
     * breaks, and the stream text lists online or offline status, listeners, peak, maximum and
     * bitrate. Artist, album and year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio612314.this.removeDialog(3);
                    String streamInfo;
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio612314.this.trackInfoTitle = item.title;
                        streamInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio612314.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio612314.this.trackInfoTitle = item.title;
                        }

                        streamInfo = Audio612314.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio612314.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + Audio612314.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + Audio612314.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + Audio612314.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    Audio612314.this.trackInfoShoutcast = streamInfo;
                    Audio612314.this.trackInfoArtist = "";
                    Audio612314.this.trackInfoAlbum = "";
                    Audio612314.this.trackInfoYear = "";
                    Audio612314.this.trackInfoDescription = item.description;
                    Audio612314.this.trackInfoScrollY = 0;
                    Audio612314.this.showingTrackInfo = true;
                    Audio612314.this.showDialog(2);
                    Audio612314.this.isNotLastBadStream(item.uri);
                }
            });
        }
    }
}
