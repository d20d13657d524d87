package com.mivorio.dev614087.app1011986;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen, the track being played and the order of play (sequential or
 * shuffled, with its repeat mode). Made by a PlaylistExpander from the screen's track arrays,
 * kept in a JSON file by a PlaylistLoader.
 */
public class Playlist {

    /** Folder under the app's assets that holds the asset tracks. */
    static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: asked by the user, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a playlist comes from: the app's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Identifies the playlist: the class name of the screen that owns it. */
    public String id;
    /** The playlist's key, e.g. "Audio572167/playlist_0". */
    public String name;
    /** Asset folder of the asset tracks. */
    public String folder;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** State of the player for this list, so the list can show its play and pause marks. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Index of the current track, or -1 for none. */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode (track indexes); made by shuffle(), null until then. */
    private int[] order;

    /**
     * The list is used as given and never changes size. PlaylistExpander.build() passes in a copy.
     */
    private Playlist(final List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(final int index) {
        return items.get(index);
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /** Returns the current track, or null if there is none. */
    public AudioItem getCurrentItem() {
        // Returns null both for -1 and for an index past the end.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** Returns the uri of a track, which is also its key in the audio cache. */
    public String getItemUri(final int index) {
        return items.get(index).uri;
    }

    /** Returns the index of this very item, or -1. */
    public int indexOf(final AudioItem item) {
        return items.indexOf(item);
    }

    /** Returns the index of the first track with this uri, or -1. */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Tests if the other list is this same playlist, perhaps in another instance. */
    public boolean isSamePlaylist(final Playlist other) {
        // Two playlists without an id are never the same, even with equal tracks.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Tests if the other list holds the same tracks with the same current track, so that its
     * current index needs no remapping (always true of the very same instance).
     */
    public boolean contentEquals(final Playlist other) {
        if (other == this) {
            return true;
        }
        // Tracks are compared by position, so the same tracks in another order do not match.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called by the screens before contentEquals(); the comparison keeps no state to reset. */
    public static void resetMatchState() {
    }

    /** Tests if the other list already plays in this list's (shuffled) order. */
    public boolean hasSameOrder(final Playlist other) {
        // Two lists never shuffled both have a null order and compare equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order at once; it begins with the current track, if any. */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and then put first, so the shuffled
            // order starts with the track already playing.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // With no current track (-1), every index is shuffled and none is put first.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** Place of the current track in the play order, or -1 for none. */
    private int position() {
        // In sequential mode the play order is the index order.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // The order is made on first use after switching to shuffle. next() and previous() call
        // this before trackAt(), so order is never null there.
        if (order == null) {
            shuffle();
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == currentIndex) {
                return p;
            }
        }
        // When there is no current track the result is -1, so next() starts at position 0 and
        // previous() tries position -2.
        return -1;
    }

    private int trackAt(final int position) {
        // Reads order, so callers must call position() first in SHUFFLE mode.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. A track that came to its end is played again
     * in ONE_TRACK mode; past the last track the list starts over in ALL_TRACKS mode only, else
     * there is no current track any more (-1), which ends playback.
     *
     * @return  false if there is no next track
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that reached its end repeats. A manual next still moves on, and with no
        // current track the list moves to its first track.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        int position = position() + 1;
        // E.g. with 3 tracks at position 2, position becomes 3 and wraps to 0 only in ALL_TRACKS
        // mode.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Clearing the index means a following next() starts again at the first position.
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track it goes to the last
     * in ALL_TRACKS mode only.
     *
     * @return  false if there is no previous track (the current one is kept)
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2, so previous() goes to the last track only in
        // ALL_TRACKS mode.
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Tests if a screen's playlist is made through its playlist manager (loaded from the saved
     * file, or expanded from the track arrays and saved): true when a track comes from the web.
     * A list of assets and local files is built at once from the arrays.
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int trackFilesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            // types and files are parallel arrays. An unknown type name makes typeOf() throw
            // IllegalArgumentException.
            if (new AudioItem(files[i], null, null, PlaylistExpander.typeOf(types[i])).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist: set the fields, add the tracks of four parallel arrays (files, titles,
     * descriptions, track types), then build(). Adding tracks can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * The context is not used. Id and name stay null until set.
         */
        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        static AudioItem.Type typeOf(final String trackType) {
            // Case and surrounding spaces are ignored, e.g. " stream " and "STREAM" give the same
            // value.
            return AudioItem.Type.valueOf(trackType.trim().toUpperCase(Locale.US));
        }

        /** Adds the tracks of the four track array resources. */
        public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file, after those already added; stops early once cancelled. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            // Only a pending expander starts running. A later expand() leaves DONE or CANCELLED as
            // it is.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The state is checked before each track, so a cancel from another thread keeps the
            // tracks added so far and stops adding more.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
                // titles, descriptions and trackTypes must be at least as long as files, or this
                // throws ArrayIndexOutOfBoundsException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(trackTypes[i])));
            }
            // A cancel during the loop is not overwritten with DONE.
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The tracks are copied, so tracks added later do not change a playlist already built.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            // The folder is always the asset folder, whatever the tracks are.
            playlist.folder = ASSET_FOLDER;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files. A load can be
     * cancelled from another thread by setting state to CANCELLED; a save always runs to its end.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** Makes a loader that saves the given playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Ends FAILED (without throwing) if it holds no JSON object.
         *
         * @throws java.io.FileNotFoundException  if there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            // Throws FileNotFoundException before lastModified is read if the file is missing,
            // with the state left RUNNING.
            final InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops reading at the next buffer. The stream is still closed,
                    // nothing is parsed, and the state stays CANCELLED.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is decoded as UTF-8 only after it has been read completely.
                json = new JSONObject(text.toString("UTF-8"));
                finish(LoadState.DONE);
            } catch (final JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /** Ends a running load; a cancel that came meanwhile stays. */
        private void finish(final LoadState end) {
            // Only a load still running is ended, so a cancel made during parsing is kept.
            if (state == LoadState.RUNNING) {
                state = end;
            }
        }

        /** Returns the playlist read by load(). */
        public Playlist getPlaylist(final Context context) {
            final List<AudioItem> items = new ArrayList<AudioItem>();
            // A file without an "items" array gives an empty playlist.
            final JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject track = tracks.optJSONObject(i);
                items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.optString("type"))));
            }
            final Playlist result = new Playlist(items);
            // Missing keys become null, matching the null fields that save() wrote, since putting
            // null removes a key.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.author = json.optString("author", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.description = json.optString("description", null);
            result.link = json.optString("link", null);
            // A missing mode or source falls back to its default value. An unknown name throws
            // IllegalArgumentException.
            result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            return result;
        }

        /** Writes the playlist given to the constructor to the file, replacing it. */
        public void save(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            final String text;
            try {
                final JSONArray tracks = new JSONArray();
                // Reads the playlist's track list directly, in play index order rather than
                // shuffle order. The current index and shuffle order are not saved.
                for (final AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                        .put("link", playlist.link).put("source", playlist.source)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("items", tracks).toString();
            } catch (final JSONException e) {
                // Only a JSON error sets FAILED. A write error below leaves the state RUNNING.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of this name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // DONE is set without checking for CANCELLED, so a save cannot be cancelled.
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
