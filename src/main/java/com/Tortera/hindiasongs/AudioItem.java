/*
 * Describes one playlist track by title, url and source type, with optional artist, album and
 * year, and passes it between components as a Parcelable. TrackType.parse turns a word from a
 * track list into a type, guessing from the url when the word is unknown. The type drives how
 * AudioService opens the track and whether it is cached. Two items count as the same track when
 * their urls are equal, whatever their titles or types; the shared EMPTY item never equals
 * anything because its url is null.
 */
package com.Tortera.hindiasongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels as a Parcelable: in the saved "GettingTrackInfo" state and
 * in the AUDIO_ITEM extra.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The words of the _track_types arrays name these, in any case:
     * asset (a file under assets/folder/), file (an absolute path), remote (on-demand http(s)
     * audio), stream (a live SHOUTcast or Icecast stream) and playlist (an M3U list that is
     * expanded into its tracks).
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        /** A live stream has no end: it gets stream info, and is neither downloaded nor used as a ringtone. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown word falls back on the url: http(s) is REMOTE, a path FILE, anything else ASSET. */
        static TrackType parse(String word, String url) {
            // Case-insensitive match on the constant names, so "Remote" and "REMOTE" both give
            // REMOTE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            if (isHttpUrl(url)) {
                return REMOTE;
            }
            // A null url fails both tests and so yields ASSET.
            if (url != null && (url.startsWith("/") || url.startsWith("file:"))) {
                return FILE;
            }
            return ASSET;
        }
    }

    /** Has a null url, so it is the same as no item. */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public TrackType type;
    /** Only a playlist loaded from its JSON file sets these three. */
    public String artist;
    public String album;
    public String year;

    /**
     * Leaves every field null, type included.
     */
    AudioItem() {
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        final String typeName = in.readString();
        // A null type was written as a null string, so it reads back as null instead of failing in
        // valueOf.
        type = typeName == null ? null : TrackType.valueOf(typeName);
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * Always the one shared instance, so callers must not change its fields.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only on-demand remote audio is cached; callers also test that it is no live stream. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** True for an http(s) url, which a share text can carry. */
    public boolean isRemote() {
        return isHttpUrl(url);
    }

    public boolean isSameAs(AudioItem other) {
        // Compares urls only; an item with a null url is never the same as anything, not even
        // another item with a null url.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe in both arguments; areSame(x, x) is false when x has a null url.
        return a != null && a.isSameAs(b);
    }

    private static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        // Written by name, so reordering the enum does not change what is read back; the parcel
        // constructor must read the fields in this exact order.
        dest.writeString(type == null ? null : type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
