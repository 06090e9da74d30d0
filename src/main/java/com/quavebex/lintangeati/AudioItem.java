package com.quavebex.lintangeati;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder), a file
 * path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.TRACK);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A relative path without a scheme names a file in the app's assets.
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains("://");
    }

    boolean hasShareableUrl() {
        return isRemote();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
