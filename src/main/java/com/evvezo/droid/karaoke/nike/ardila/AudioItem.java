/*
 * Holds one playlist entry and sends it between components as a Parcelable. TrackType decides the
 * behavior: only REMOTE items are cacheable, REMOTE and STREAM are shareable, STREAM is live, and
 * PLAYLIST is expandable. Two items count as the same when their type and URI match, whatever
 * their titles. writeToParcel and CREATOR must read and write the seven strings in the same order.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream, or a playlist to expand.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** Reads a track type string of the resource arrays; unknown strings are remote files. */
        public static TrackType fromString(String type) {
            for (TrackType t : values())
                if (t.name().equalsIgnoreCase(type))
                    return t;
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri, title, description;
    public String artist = "", album = "", year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no row. */
    public static AudioItem empty() {
        // Every call returns this single shared instance.
        return EMPTY;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and streams have a URI worth sharing. */
    public boolean isUriShareable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * Title, description and tags are not compared, so the same URI with a different title still
     * matches.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes in as its enum name, which createFromParcel turns back with valueOf; the
        // three tags follow the type.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
