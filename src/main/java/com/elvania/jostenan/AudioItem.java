package com.elvania.jostenan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset bundled with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from, named after the track types of the playlist resources. */
    public enum Source {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream");

        final String type;

        Source(String type) {
            this.type = type;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @param type a track type of the resource arrays
         * @return its source, or null for a type that is no track (such as a feed)
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                // The match ignores case, so "Asset" and "ASSET" both give ASSET. A null type
                // matches nothing and gives null.
                if (source.type.equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return null;
        }
    }

    /**
     * Shared by every caller of empty(). Its fields are not final, so a change to one of them
     * shows for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    String uri;
    String title;
    String description;
    String album = "";
    String artist = "";
    String year = "";
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        // After construction uri, title and description are never null (null becomes "") and
        // source is never null (null becomes FILE).
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source != null ? source : Source.FILE;
    }

    /** The shared item that stands for no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when the track is played from a network url. */
    boolean hasUrl() {
        // True for FILE and STREAM tracks with a uri. An asset is never treated as a url.
        return source != Source.ASSET && uri.length() > 0;
    }

    /** True when the track is a remote file that the offline cache can hold. */
    boolean isCacheable() {
        return source == Source.FILE && uri.length() > 0;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when both items play the same thing. */
    boolean isSameTrack(AudioItem other) {
        // Title, description and the other tags are not compared. The same uri under another
        // source counts as a different track.
        return other != null && source == other.source && uri.equals(other.uri);
    }

    static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The enum is written by its name and read back with valueOf. createFromParcel must read
        // the fields in exactly this order.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null source becomes FILE in the constructor and is replaced from the parcel
            // below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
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
