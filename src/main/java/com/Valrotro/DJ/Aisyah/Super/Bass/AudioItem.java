package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a local file, a remote file, a
 * live stream, or a playlist file that the playlist manager expands into its tracks.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track named in the screens' track type arrays. */
    public enum TrackType {
        /**
         * Parcels carry the constant's name, so renaming a constant breaks createFromParcel for
         * items parceled under the old name.
         */
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * EMPTY has no address, so matches() is false even against itself; areSame finds it only by
     * identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items stand for the same track: the same object, or matching items. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    /** Whether sharing the track also shares its address: tracks that are not on the device. */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** Whether the other item is the same track, by its address. */
    public boolean matches(AudioItem other) {
        // An item with a null address matches nothing. Title, type and the other fields are
        // ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only these four fields are parceled, so artist, album and year are lost in a round trip.
        // The order must match createFromParcel, and a null type throws here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order of uri,
            // title and description.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
