package com.mivorio.dev614087.app1011986;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an app asset (uri relative to the playlist's folder), a file (a local
 * path or an http(s) URL) or a live stream (an http(s) URL).
 */
public class AudioItem implements Parcelable {

    /** Kind of track, written in lower case in the screens' *_track_types arrays. */
    public enum Type {
        ASSET,
        FILE,
        STREAM;

        /** A live stream has no end and no length, so it can't be downloaded or made a ringtone. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no other item; stands for "nothing of this list is playing". */
    public static AudioItem empty() {
        // A null uri makes matches false against anything, so an empty item is the same only as
        // itself, by identity.
        return new AudioItem(null, "", "", Type.FILE);
    }

    /** Tests if both are the same track; two nulls are the same. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // a == b covers two nulls. Two separate items with null uris are never the same.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Path of an asset track in the app's assets: its uri, under the playlist's folder if any. */
    public String getAssetPath(final String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** Tests if the track is fetched from the web. */
    public boolean isRemote() {
        // Only lower-case schemes count as remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Tests if the track is a web file that the cache can download. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Tests if the other item is the same track (same kind and uri). */
    public boolean matches(final AudioItem other) {
        // The same uri under another type is a different track.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of the writes must match the reads in createFromParcel. type must not be null,
        // and it is written by name for valueOf.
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
        public AudioItem createFromParcel(final Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order: uri,
            // title, description, type.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
