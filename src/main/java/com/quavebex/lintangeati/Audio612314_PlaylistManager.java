/*
 * A background IntentService that loads, expands and saves playlists, one queued intent at a time
 * on its worker thread, while CANCEL is caught early in onStartCommand. LOAD and EXPAND put their
 * result in the static currentPlaylist, which EXPAND and SAVE then work from. So EXPAND or SAVE
 * needs a prior LOAD or setCurrentPlaylist. Every status change is written at once to private
 * SharedPreferences, which lets the static isExpanding-style queries answer from any component
 * without binding to the service. Outcomes are reported as local broadcasts whose actions start
 * with getActionPrefix() plus "broadcast.", and errors carry the current status name.
 */
package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612314_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; the service may be destroyed once its queue is
     * empty, yet the next EXPAND or SAVE still finds the playlist.
     */
    private static Playlist          currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses it on the worker thread. A new Storage is stored here for each load or save, so a
     * cancel reaches the one in progress.
     */
    private volatile Playlist.Storage playlistStorage;
    /**
     * Replaced for each EXPAND before expansion starts, so CANCEL and onDestroy can call cancel()
     * on the running expander.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading, and EXPAND
     * checks it before expanding.
     */
    private volatile boolean         cancelled;
    /**
     * In-memory copy of the stored status; broadcastError and PLAYLIST_NOT_LOADED read it, so
     * status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus  status;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast path has it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio612314_PlaylistManager() {
        // The name is given to IntentService for its worker thread; UNKNOWN is only kept in memory
        // and is not saved until the first setStatus.
        super("Audio612314_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable saved
     * playlist is accepted. An intent without that extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.LOAD", null, context, Audio612314_PlaylistManager.class);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable, or when loading was
     * cancelled or failed; a cancelled load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh Storage for each load lets onStartCommand mark this particular load as
        // cancelled.
        this.playlistStorage = new Playlist.Storage();
        if (this.playlistStorage != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load and a slow read doesn't count against it.
                final long currentTimeMillis = System.currentTimeMillis();
                // A FileNotFoundException from here maps to NOT_FOUND; any other IOException maps
                // to ERROR_LOADING.
                this.playlistStorage.load(this, fileName);
                if (!this.playlistStorage.isCancelled() && this.playlistStorage.state != Playlist.Storage.State.FAILED) {
                    // A positive maximum age rejects playlists saved too long ago (or in the future)
                    final long age = currentTimeMillis - this.playlistStorage.savedAt;
                    // Example: with a limit of 86400000 and a playlist saved 25 hours earlier, age
                    // is 90000000, so the result is STALE. A negative age, meaning a save time in
                    // the future, is stale as well.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(this.playlistStorage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides on cancellation or sets currentPlaylist.
                        AudioService.playlistLoaded(playlist);
                    }
                }
                else if (this.playlistStorage.state == Playlist.Storage.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * With no STATUS key this returns UNKNOWN; valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quavebex.lintangeati.Audio612314.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
           status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Action intents use this prefix plus "action." and broadcasts use it plus "broadcast.", e.g.
     * the prefix plus "broadcast.ERROR" for errors.
     */
    public static String getActionPrefix() {
        return "com.quavebex.lintangeati.Audio612314.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work from without a LOAD intent.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio612314_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * carrying that file name, which may be null. On success the status becomes SAVED before
     * PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	boolean isError = false;
        
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		isError = true;
        }
        else {
            // The SAVE branch has already set SAVING; this is what sets it on the
            // save-after-expand path.
            setStatus(PlaylistStatus.SAVING);
            
            this.playlistStorage = new Playlist.Storage(playlist);
            if (this.playlistStorage != null) {
                try {
                    this.playlistStorage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                	e.printStackTrace();
                    isError = true;
                }
                
            }
            else {
            	return;
            }
        }
        
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Every status change goes through here, so the field and the stored value stay the same;
     * commit() writes synchronously, so the static queries see the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // Local broadcast receivers match an intent only if their filter lists all its categories,
        // so their filters must include DEFAULT.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores the enum's name as a string so getStoredStatus can rebuild it with valueOf.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.quavebex.lintangeati.Audio612314.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers set the error status first. The file name
     * and playlist id are added only when non-null: load and save errors pass a file name, and
     * expand errors pass an id.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio612314_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These three queries read the persisted value, which stays as last written until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A storage still in STARTED or IN_PROGRESS is marked CANCELLED, except while the status is
     * SAVING, so a save under way is left alone; a running expander is cancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.state == Playlist.Storage.State.STARTED || this.playlistStorage.state == Playlist.Storage.State.IN_PROGRESS)) {
            this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.STARTED || this.playlistExpander.state == Playlist.Expander.State.IN_PROGRESS)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread for one intent at a time; each action sets its status first, so
     * the stored status shows the work in progress.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day (86400000 ms); createLoadIntent passes 0
                // to disable it.
                final long maxAgeMillis = intent.getLongExtra("com.quavebex.lintangeati.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    
                    // Cancellation wins over any load result: even when loadPlaylist returned a
                    // playlist, the status becomes CANCELLED_LOADING and currentPlaylist is not
                    // replaced.
                    if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            Audio612314_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy of the static field keeps the source playlist fixed for the whole
                // expansion, even if setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audio612314_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;
                    // Each of the four ids defaults to 0 when absent; callers must pass ids of
                    // string arrays, which are read below with getStringArray.
                    final int filesResId = intent.getIntExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.quavebex.lintangeati.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.quavebex.lintangeati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.quavebex.lintangeati.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME");
                    // Needs the boolean extra set to true; a null file name still passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.quavebex.lintangeati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if (this.cancelled) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, currentPlaylist.id);
                    	return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // arriving during expansion can stop it.
                            this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                            	String[] files = resources.getStringArray(filesResId);
                            	String[] titles = resources.getStringArray(titlesResId);
                            	String[] descriptions = resources.getStringArray(descriptionsResId);
                            	String[] trackTypes = resources.getStringArray(trackTypesResId);
                            	
                                final Playlist.Expander playlistExpander = this.playlistExpander;
                                // The expanded playlist keeps the header fields and extras of
                                // the current one.
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.cover = currentPlaylist.cover;
                                playlistExpander.extras = currentPlaylist.extras;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled expander takes precedence over a built playlist, so nothing is
                    // published or saved after a cancel.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.quavebex.lintangeati.Audio612314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, so
                            // receivers read the expanded playlist.
                            Audio612314_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.quavebex.lintangeati.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        
                        // Saving comes after the expanded broadcast, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, saveFileName);
                        }
                    }
                    else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio612314_PlaylistManager.currentPlaylist, intent.getStringExtra("com.quavebex.lintangeati.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.quavebex.lintangeati.Audio612314.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here, as queued intents wait until the current one is done
        if (intent != null && "com.quavebex.lintangeati.Audio612314.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
        	// Set on the main thread while onHandleIntent may still be running; the volatile field
        	// makes the change visible to the worker.
        	this.cancelled = true;
            
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stops the service after the running storage and expander have been marked cancelled.
            this.stopSelf();
        }
        // The CANCEL intent also goes to super, which queues it for onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
