/*
 * moveToNext and moveToPrevious step through indices in play order. That order is the list order
 * in SEQUENTIAL mode and the shuffleOrder permutation in SHUFFLE mode, rebuilt whenever its length
 * no longer matches. PlaylistExpander accumulates AudioItems from parallel arrays and builds a
 * playlist. PlaylistStore stamps and serializes one, and the Playlist(PlaylistStore, ...)
 * constructor takes over what it read. Both helpers carry a volatile state that cancel sets from
 * another thread and that their loops poll.
 */
package com.evrarex.st;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, playback and repeat modes and a shuffle order.
 * PlaylistExpander builds one from the resource arrays; PlaylistStore writes and reads it as JSON.
 */
public class Playlist {

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String author;
    public String image;
    public String description;
    public String category;
    public String ownerClassName;
    public String source;
    public String folder;
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Indices of items in shuffled play order; only consulted in SHUFFLE mode.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistStore, so a playlist read back or copied from a store starts as
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex accepts any value, and the getters treat an
     * invalid one as no track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Rebuilds the playlist that store has read; the context and the flags are not needed for it. */
    public Playlist(PlaylistStore store, Context context, byte flags) {
        // p is null unless the store was given a playlist or finished a read. The item list and
        // shuffle order are shared, not copied, so later changes to either show in both;
        // playerState is not taken over.
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        author = p.author;
        image = p.image;
        description = p.description;
        category = p.category;
        ownerClassName = p.ownerClassName;
        source = p.source;
        folder = p.folder;
        timestamp = p.timestamp;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        playbackMode = p.playbackMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
    }

    /**
     * True when a track of the app's playlist is reached over the network: such a list is built on
     * the manager's worker thread and kept in a file, instead of being built from resources on start.
     */
    public static boolean isExpandable(Context context) {
        // Returns at the first remote file; an empty array gives false.
        for (String file : context.getResources().getStringArray(R.array.Audio590395_track_files)) {
            if (AudioItem.isRemote(file)) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: Playlist keeps no static state. */
    public static void init() {
    }

    public int size() {
        // A null items list counts as empty, so the index helpers return false or null instead of
        // throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Requires a valid index, so an empty playlist with currentIndex -1 reports false for -1.
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists with null ids count as the same.
        return other != null && EqualsUtil.areEqual(id, other.id);
    }

    /** A new random order over all indices. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so each call gives an independent order; the previous
        // list is replaced, not modified.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Position of the current index in the play order (the shuffle order in SHUFFLE mode). */
    private int orderPosition() {
        if (playbackMode != PlaybackMode.SHUFFLE) {
            return currentIndex;
        }
        // Rebuilds a missing or stale order, for example one of 2 entries after the list grew to 3
        // tracks; the current track keeps its index but gets a new place in the order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // -1 when currentIndex is not in the order, such as -1 for no track, so the next step
        // starts at position 0.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int orderIndex(int position) {
        // Valid only after orderPosition has made shuffleOrder match size, which both move methods
        // ensure by calling it first.
        return playbackMode == PlaybackMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC (a track ended): ONE_TRACK stays on the
     * track; after the last track ALL_TRACKS wraps to the first and OFF returns false without
     * moving. MANUAL always moves, wrapping at the end. False also for an empty playlist.
     */
    public boolean moveToNext(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Repeating one track needs a valid current track; with none, the call falls through and
        // starts at the first track in play order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example, SEQUENTIAL with 3 tracks and current 2: next is 3; AUTOMATIC with OFF returns
        // false and stays on 2, while ALL_TRACKS or MANUAL wraps to 0. In SHUFFLE with order [2,
        // 0, 1] and current 0, position 1 becomes 2 and the new current index is 1.
        int next = orderPosition() + 1;
        if (next >= count) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = orderIndex(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last one. */
    public void moveToPrevious() {
        int count = size();
        if (count == 0) {
            return;
        }
        // Position -1 wraps to the last place; with no current track, position -1 minus 1 is -2
        // and also wraps there.
        int previous = orderPosition() - 1;
        currentIndex = orderIndex(previous < 0 ? count - 1 : previous);
    }

    /** Builds a playlist from the resource arrays (files, titles, descriptions, types). */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, DONE, CANCELLED }

        public String playlistId;
        public String name;
        public String author;
        public String image;
        public String description;
        public String category;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** volatile: the manager cancels on the main thread while its worker expands. */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Accumulates across addTracks calls; setTracks clears it first.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /** The screen's expander; it sets the id, the modes and the owner itself. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and adds
            // nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The arrays are read in parallel by index, so titles, descriptions and types need at
            // least as many entries as files. Cancellation is checked before each track, so a
            // cancel can stop part way through the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /** The playlist made so far, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.author = author;
            playlist.image = image;
            playlist.description = description;
            playlist.category = category;
            playlist.ownerClassName = ownerClassName;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            // A copy, so tracks added after build do not change the returned playlist.
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (playbackMode == PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Only RUNNING becomes DONE; an expander given no tracks stays PENDING, and build can
            // be called again for a fresh playlist.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** Writes a playlist to, and reads it from, a JSON file in the app's private storage. */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** volatile: the manager cancels on the main thread while its worker reads. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist was written. */
        public long timestamp;
        /**
         * Set by the constructor for writing or by a completed read; the Playlist(PlaylistStore,
         * ...) constructor reads it.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads fileName from the app's private files. A missing file throws FileNotFoundException,
         * a damaged one IOException. A cancelled read returns without a playlist.
         */
        public void read(Context context, String fileName) throws IOException {
            // Only PENDING becomes RUNNING, so a cancel made earlier is kept.
            if (state == StoreState.PENDING) {
                state = StoreState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The chunk is read before the check, so a cancel drops the chunk in hand and
                // stops; a store cancelled before the call still opens the file and reads once.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read leaves state CANCELLED and playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                // JSONException comes from malformed text or a missing required key,
                // IllegalArgumentException from valueOf on an unknown enum name; both become
                // IOException with state FAILED.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Damaged playlist file " + fileName, e);
            }
            timestamp = playlist.timestamp;
            state = StoreState.DONE;
        }

        /** Writes the playlist as JSON, dated now. */
        public void write(DataOutputStream out) throws IOException {
            // The same time stamps the store and the given playlist, which is changed in place.
            // The stream is neither flushed nor closed here, and state is not updated.
            timestamp = System.currentTimeMillis();
            playlist.timestamp = timestamp;
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key whose value is null, and string() reads a missing key back
                // as null, so null fields survive the round trip; enums are read back by name with
                // valueOf.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("trackNumber", item.trackNumber)
                        .put("type", item.type));
            }
            // fromJson requires timestamp, currentIndex, shuffleOrder and items; playerState is
            // not written.
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("author", p.author).put("image", p.image).put("description", p.description)
                    .put("category", p.category).put("ownerClassName", p.ownerClassName)
                    .put("source", p.source).put("folder", p.folder).put("timestamp", p.timestamp)
                    .put("currentIndex", p.currentIndex).put("playbackMode", p.playbackMode)
                    .put("repeatMode", p.repeatMode).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.title = string(o, "title");
            p.author = string(o, "author");
            p.image = string(o, "image");
            p.description = string(o, "description");
            p.category = string(o, "category");
            p.ownerClassName = string(o, "ownerClassName");
            p.source = string(o, "source");
            p.folder = string(o, "folder");
            // getLong, getInt and getJSONArray throw JSONException for a missing key, which read
            // turns into IOException.
            p.timestamp = o.getLong("timestamp");
            p.currentIndex = o.getInt("currentIndex");
            p.playbackMode = o.isNull("playbackMode") ? null : PlaybackMode.valueOf(o.getString("playbackMode"));
            p.repeatMode = o.isNull("repeatMode") ? null : RepeatMode.valueOf(o.getString("repeatMode"));
            JSONArray order = o.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(json, "uri"), string(json, "title"),
                        string(json, "description"), AudioItem.Type.valueOf(json.getString("type")));
                item.album = string(json, "album");
                item.artist = string(json, "artist");
                item.trackNumber = string(json, "trackNumber");
                p.items.add(item);
            }
            return p;
        }

        /**
         * isNull is true for a missing key and for JSON null, so both read as null.
         */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
