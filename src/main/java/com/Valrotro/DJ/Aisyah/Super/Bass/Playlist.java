package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.Context;
import android.content.res.Resources;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioItem.TrackType;
import com.Valrotro.DJ.Aisyah.Super.Bass.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. The id names the
 * screen that owns the playlist; the folder is where its asset tracks lie.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: build() prepares the play order from the shuffle mode. */
    public enum BuildMode { AUTOMATIC }

    /** MANUAL: the user skipped; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists, so their shuffles draw from one sequence until refreshShared
     * replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * -1 means no current track. isCurrentIndex never matches -1.
     */
    public int trackIndex = -1;

    private final List<AudioItem> items;
    // Play order in shuffle mode: the item indexes in the order they play.
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** Whether the screen's track arrays hold an entry that stands for a playlist file. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            // The arrays are read in parallel, so files must be at least as long as types. An
            // unknown type name throws.
            if (parseType(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new shared random sequence for the shuffles that follow. */
    public static void refreshShared() {
        random = new Random();
    }

    static TrackType parseType(String type) {
        // Trims and upper-cases in Locale.US, so "playlist " parses on any device locale. An
        // unknown name throws IllegalArgumentException.
        return TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index the playlist does not hold. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        trackIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == trackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        // Compares by identity, so an equal item stored at another index is not found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist belongs to the same screen. */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** Whether both playlists play the same tracks in the same shuffled order. */
    public boolean isShuffledLike(Playlist other) {
        if (other == this) {
            return true;
        }
        // A playlist that was never shuffled is unlike every other, even one with the same tracks.
        if (other == null || order == null || other.order == null || order.length != other.order.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            // Compares the items played at each position by AudioItem.matches, not the raw
            // indexes.
            if (!items.get(order[i]).matches(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        // Puts the current track first so a shuffle never changes what is playing. With current 2,
        // [3,2,0,1] becomes [2,3,0,1].
        if (isValidIndex(trackIndex)) {
            // Integer.valueOf selects remove(Object); remove(int) would drop the entry at that
            // position instead.
            indexes.remove(Integer.valueOf(trackIndex));
            indexes.add(0, trackIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A finished track repeats in ONE_TRACK mode; past the
     * last track the playlist starts over unless repeat is off, when it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a track that finished; a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return true;
        }
        // With no current track, playPosition is -1, so advance starts at position 0. In shuffle
        // mode the position is in the play order.
        int next = playPosition() + 1;
        // Past the end, ALL_TRACKS wraps to position 0, and so does ONE_TRACK after a manual skip.
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        trackIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps unless repeat is off. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2, which wraps to the last track unless repeat is off.
        int previous = playPosition() - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = items.size() - 1;
        }
        trackIndex = trackAt(previous);
        return true;
    }

    /**
     * Rebuilds the order when it is missing or the item count changed. The rebuilt order starts
     * with the current track.
     */
    private boolean isShuffled() {
        if (shuffleMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * The current track's position in play order, or -1 when the track is not in it.
     */
    private int playPosition() {
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == trackIndex) {
                    return i;
                }
            }
            return -1;
        }
        return trackIndex;
    }

    private int trackAt(int position) {
        // The position must lie in 0..size()-1.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Builds a playlist from the screen's four parallel track arrays. The playlist managers use it
     * to expand a playlist: entries that stand for a playlist file are opened and replaced by its
     * tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until the first addTracks, then RUNNING. build() makes it FINISHED unless it was
         * cancelled.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String folder;
        public BuildMode buildMode;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int trackIndex = -1;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel() from another thread is seen by the loops in addTracks and
         * addPlaylistFile.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // files sets the count, and the other three arrays must be at least as long. A cancel
            // stops before the next entry, and the entries already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = parseType(trackTypes[i]);
                if (type == TrackType.PLAYLIST) {
                    try {
                        addPlaylistFile(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // An unreadable playlist file adds no tracks; the other entries stay.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        // Reads an M3U playlist: "#EXTINF:seconds,title" lines name the address that follows.
        private void addPlaylistFile(String uri, String description) throws IOException {
            // Opened as a java.net.URL, so the entry's file must be a full URL.
            InputStream in = new URL(uri).openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song". Without a comma the
                        // title is null. Blank lines and other # lines are skipped.
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(uri), line).toString(), title, description,
                                TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        public Playlist build() {
            // Copies the items, so later addTracks calls leave a built playlist unchanged.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // An index outside the built items leaves the playlist at -1.
            if (playlist.isValidIndex(trackIndex)) {
                playlist.trackIndex = trackIndex;
            }
            // Runs after trackIndex is set, so the current track leads the shuffled order.
            if (buildMode == BuildMode.AUTOMATIC && shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }
    }

    /**
     * Saves a playlist to the app's files as JSON and loads it back. The managers cancel a load by
     * setting the state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no
         * playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Checks the state between reads, so a cancel from another thread stops reading
                // early.
                while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled load keeps no JSON and stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // Reading timestamp and tracks here makes a file that lacks either one FAILED now,
                // not later in createPlaylist.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("tracks");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Call only after load has left the loader LOADED; until then json is null.
         */
        public Playlist createPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // put with a null value leaves the key out, and optString with a null fallback
                    // turns an absent key back into null.
                    items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type"))));
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is taken as is, including -1.
                loaded.trackIndex = json.getInt("trackIndex");
                return loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()));
                }
                // Stored in the file and kept here, so it matches what a later load reads.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject()
                        .put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("trackIndex", playlist.trackIndex)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                // A JSON error marks the loader FAILED and reaches the caller as an IOException.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
