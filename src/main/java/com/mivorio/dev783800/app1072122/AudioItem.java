/*
 * Holds a track's url, texts and Source, and travels between components as a Parcelable whose
 * field order writeToParcel and CREATOR must share. Identity is decided by source and url alone,
 * through isSameAs.
 */
package com.mivorio.dev783800.app1072122;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from: its type in the playlist's track_types array, lower-cased. */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server; it can be downloaded into the cache. */
        REMOTE,
        /** A remote file whose url is added to the text when it is shared. */
        LIVE_URL,
        /** A live stream: it has no end, so it is neither cached nor set as a sound. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its fields are ordinary, so a new AudioItem("", "", "", Source.ASSET) still differs from it:
     * isSameAs excludes EMPTY by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    /** A remote url, or an asset name relative to the playlist's folder */
    public String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The "no item" placeholder: never the same as any other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the track can be downloaded into the cache. */
    public boolean isCacheable() {
        return source != Source.ASSET && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Whether the url is added to the text when the track is shared. */
    public boolean hasShareableUrl() {
        return source == Source.LIVE_URL;
    }

    /** Whether both name the same track. */
    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored: two items with the same url but sources REMOTE
        // and LIVE_URL differ, and TextUtils.equals counts two null urls as equal.
        return other != null && this != EMPTY && other != EMPTY && source == other.source
                && TextUtils.equals(url, other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false, so callers need no null check.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match CREATOR: url, title, description, artist, album, year, then the
     * source's name.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in parcel order; source is set last, from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
