/*
 * Holds a playlist's header fields, its tracks and the position within them, and moves that
 * position through play order under the repeat and shuffle modes. A playlist comes from one of
 * three places: Builder makes one from the screen's track arrays, Expander makes one for a known
 * id from those arrays and can be cancelled, and the constructor reads one back from JSON that
 * Storage has loaded. Storage writes a playlist through toJson as an object holding a savedAt time
 * and the playlist, and the constructor reads those same keys back. While shuffling, shuffleOrder
 * is the play order; next and previous walk it, and playOrder rebuilds it when its size no longer
 * matches the tracks.
 */
package com.quavebex.lintangeati;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current index and the play order rules (repeat and shuffle).
 */
public class Playlist {
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** AUTOMATIC goes on to the next track when one ends; MANUAL stops after each track. */
    enum PlayMode {AUTOMATIC, MANUAL}

    /** MANUAL is a user's skip; AUTOMATIC is the end of a track. */
    enum Trigger {MANUAL, AUTOMATIC}

    /**
     * Shared by every playlist and created lazily by ensureInitialized.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String author;
    String description;
    String cover;
    String type;
    String folder;
    String source;
    /**
     * Free-form string pairs kept with the playlist; Builder stores activityClassName here.
     */
    Map<String, String> extras = new HashMap<String, String>();
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Indices into items in shuffled play order, with the current track first when shuffle made
     * it; it is used only while shuffleMode is SHUFFLE.
     */
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlayMode playMode = PlayMode.AUTOMATIC;
    /**
     * Neither written by toJson nor read by the constructor, so a loaded playlist starts Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * May hold an index outside items, such as 0 on an empty list or a stored value;
     * getCurrentIndex then reports -1.
     */
    private int currentIndex;

    /**
     * Only Builder and Expander, inside this class, create playlists this way and fill the fields
     * themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist that storage has loaded.
     */
    Playlist(Storage storage, ContextWrapper context) throws IOException {
        try {
            // Storage.load must have run first, since it sets json and has already checked that
            // the playlist key exists.
            JSONObject json = storage.json.getJSONObject("playlist");
            // toJson's put of a null value removes the key, so a null field is absent from the
            // file, and optString with a null fallback restores it as null rather than as text.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            cover = json.optString("cover", null);
            type = json.optString("type", null);
            folder = json.optString("folder", null);
            source = json.optString("source", null);
            // extras, items and shuffleOrder are required: getJSONObject and getJSONArray throw
            // JSONException when they are absent, which becomes the IOException below.
            JSONObject extrasJson = json.getJSONObject("extras");
            for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, extrasJson.getString(key));
            }
            JSONArray itemsJson = json.getJSONArray("items");
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                // trackType is stored by enum name, so a name that is not a TrackType constant
                // makes valueOf throw IllegalArgumentException.
                AudioItem item = new AudioItem(itemJson.optString("title", null), itemJson.optString("description", null),
                        itemJson.optString("uri", null), TrackType.valueOf(itemJson.getString("trackType")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            // The stored order is kept as it is; if its size no longer fits the items, playOrder
            // makes a new one on first use while shuffling.
            JSONArray orderJson = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < orderJson.length(); i++) {
                shuffleOrder.add(orderJson.getInt(i));
            }
            // A mode name that is not a constant throws IllegalArgumentException, caught below
            // like the JSON errors.
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playMode = PlayMode.valueOf(json.getString("playMode"));
            // Taken without a range check; the accessors treat an out-of-range value as no current
            // track.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and unknown enum names both surface as the IOException type that load
            // also throws, so callers handle one exception.
            throw new IOException("Not a playlist file", e);
        }
    }

    /**
     * Whether the screen's playlist is loaded and expanded by the playlist manager (the
     * playlist_expandable setting in the default preferences, the shipped bool when unset) instead
     * of being built from the track arrays.
     */
    static boolean isExpandable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playlist_expandable",
                context.getResources().getBoolean(R.bool.playlist_expandable));
    }

    /**
     * The check runs under the class lock, so concurrent first calls create a single Random.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an index outside the list and for an item whose uri is null.
     */
    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Out-of-range indices are ignored: setCurrentIndex(5) on a three-track list keeps the old
     * value.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Playlists match by id alone, so two playlists whose ids are both null count as the same.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * The track indices in play order: the shuffle order while shuffling (made when it does not
     * fit the tracks), else 0 to size - 1.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is checked, so an order of the right length is reused as it is; three
            // tracks with a stored order of two entries trigger a new shuffle.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // Returns the field itself, which next and previous only read.
            return shuffleOrder;
        }
        // A fresh identity order on each call, such as [0, 1, 2] for three tracks.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it; past
     * the last track only ALL_TRACKS wraps to the first. Returns false when there is no next
     * track.
     */
    boolean next(Trigger trigger) {
        // Without tracks there is nothing to move to, and order.get below would fail.
        if (items.isEmpty()) {
            return false;
        }
        // A track ending under ONE_TRACK replays the same index; a user's skip still moves on, and
        // an invalid current index falls through to ordinary stepping.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order, so position becomes 0 and
        // the first track in order is chosen. With order [2, 0, 1]: current 0 gives position 2, so
        // current becomes 1; current 1 gives position 3, past the end, so only ALL_TRACKS wraps to
        // 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
     * last. Returns false when there is no previous track.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and current 2, position is -1, so only ALL_TRACKS wraps to 1. A
        // current index missing from the order gives -2 and is handled the same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * A new random play order that starts with the current track.
     */
    void shuffle() {
        // random must exist before Collections.shuffle uses it.
        ensureInitialized();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out so it can be put first afterwards; with an invalid
            // currentIndex every track is shuffled and none is put first.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Tracks 0 to 3 with current 2: [0, 1, 3] is shuffled, say to [3, 0, 1], and then
            // becomes [2, 3, 0, 1].
            order.add(0, currentIndex);
        }
        // The field is replaced, not changed in place, so a list that playOrder returned earlier
        // stays as it was.
        shuffleOrder = order;
    }

    /**
     * The files decide the track count; a missing title or description becomes an empty string,
     * and a missing type reaches TrackType.fromValue as null. Three files with two titles give the
     * third track an empty title.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], TrackType.fromValue(i < types.length ? types[i] : null)));
        }
        return list;
    }

    /**
     * Keys must match the ones the constructor reads, and enums are written by name() so that
     * valueOf can read them back.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("author", author).put("description", description)
                .put("cover", cover).put("type", type).put("folder", folder).put("source", source)
                .put("extras", new JSONObject(extras)).put("shuffleOrder", new JSONArray(shuffleOrder))
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("playMode", playMode.name()).put("currentIndex", currentIndex);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            itemsJson.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("trackType", item.trackType.name()));
        }
        return json.put("items", itemsJson);
    }

    /**
     * Builds a playlist from the screen's track arrays.
     */
    static class Builder {
        enum TrackSource {RESOURCES}

        private final Context context;
        /**
         * Empty until setTracks runs, so a builder with no tracks builds an empty playlist.
         */
        private List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Becomes both the id and the name of the built playlist, and isSamePlaylist compares
         * playlists by it.
         */
        String key;
        TrackSource trackSource;
        PlayMode playMode = PlayMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;

        Builder(Context context) {
            this.context = context;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = createItems(files, titles, descriptions, types);
        }

        /**
         * The playlist's id and name are the key; its title is the building screen's title.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = key;
            // Only an Activity has a title; any other context leaves the title null.
            playlist.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
            playlist.type = "audio";
            playlist.folder = "";
            playlist.source = trackSource != null ? trackSource.name() : null;
            if (activityClassName != null) {
                playlist.extras.put("activityClassName", activityClassName);
            }
            // The builder's list is assigned to the playlist, not copied.
            playlist.items = tracks;
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling happens after items are set so that it covers every track; currentIndex is
            // still 0, so with any tracks track 0 stays first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    static class Storage {
        enum State {STARTED, IN_PROGRESS, DONE, FAILED, CANCELLED}

        /**
         * volatile so that a state written on another thread, such as CANCELLED, is seen by the
         * read loop in load.
         */
        volatile State state = State.STARTED;
        /**
         * Milliseconds since the epoch of the save, written into the file and read back by load.
         */
        long savedAt;
        /**
         * Read only by save; the no-argument constructor leaves it null.
         */
        private final Playlist playlist;
        /**
         * The whole parsed file, kept for the Playlist constructor to read its playlist object.
         */
        private JSONObject json;

        Storage() {
            this(null);
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read as a playlist; a cancel during the read leaves state CANCELLED.
         */
        void load(ContextWrapper context, String fileName) throws IOException {
            // If the file is absent, openFileInput throws before state changes, so state stays
            // STARTED.
            InputStream in = context.openFileInput(fileName);
            try {
                state = State.IN_PROGRESS;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read, so at most one more buffer is read
                // after a cancel.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without parsing, leaving json unset and state
                // CANCELLED; the finally block still closes the stream.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // Called only so that a file with savedAt but no playlist object fails here,
                // before state becomes DONE.
                json.getJSONObject("playlist");
                savedAt = json.getLong("savedAt");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file", e);
            } finally {
                in.close();
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.IN_PROGRESS;
            // Set before writing, so the file and this field hold the same time.
            savedAt = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // The whole text is written at once as UTF-8, the charset that load decodes.
                out.write(new JSONObject().put("savedAt", savedAt).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds the full playlist for an id from the track arrays, keeping the header fields set on it.
     */
    static class Expander {
        enum State {STARTED, IN_PROGRESS, DONE, CANCELLED}

        /**
         * volatile so that a cancel from another thread is seen by expand and build.
         */
        volatile State state = State.STARTED;
        private final String id;
        private final String name;
        /**
         * Null until expand runs while not cancelled, which is what makes build return null before
         * then.
         */
        private List<AudioItem> tracks;
        /**
         * Header fields the caller sets before build; build copies them into the playlist.
         */
        String title;
        String author;
        String description;
        String cover;
        Map<String, String> extras = new HashMap<String, String>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns this so that build can be chained; a cancel before the call leaves tracks null.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.IN_PROGRESS;
                tracks = createItems(files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled or not expanded.
         */
        Playlist build() {
            // A cancel that arrives after expand still makes build return null.
            if (isCancelled() || tracks == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.cover = cover;
            // Copied, so later changes to the expander's map don't reach the playlist.
            playlist.extras = new HashMap<String, String>(extras);
            playlist.type = "audio";
            playlist.folder = "";
            // Always RESOURCES here, whereas Builder uses whatever trackSource was set.
            playlist.source = Builder.TrackSource.RESOURCES.name();
            playlist.items = tracks;
            // DONE is set only once a playlist is returned; a later cancel does not affect that
            // playlist.
            state = State.DONE;
            return playlist;
        }
    }
}
