/*
 * Holds an ordered list of audio items with a current index, and moves through it in list order or
 * in a shuffled order according to the repeat mode. PlaylistExpander builds a playlist from
 * parallel string arrays, and PlaylistLoader reads or writes one as a JSON file in the app's files
 * folder. The builder and the loader both track their progress in a LoaderState; a cancel stops
 * their loops early. shuffle() must run before SHUFFLE mode takes effect, because advance and
 * previous fall back to list order while no shuffled order matches the list size.
 */
package com.obletra.elavemmusica;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index, the play order and the repeat setting. The id is the
 * class name of the screen that owns the playlist.
 */
class Playlist {

    /**
     * ONE_TRACK and OFF only change automatic advances; previous() ignores the repeat mode.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, where the repeat mode counts. */
    enum TrackAdvance { MANUAL, AUTOMATIC }

    /**
     * One generator is shared by every playlist and created on the first shuffle.
     */
    private static Random random;

    String id;
    String folder;
    PlaylistSource loadMode = PlaylistSource.AUTOMATIC;
    ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied by nothing in this class: neither the builder nor the loader sets or saves it.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * -1 means no track is current; the first advance from -1 lands on the first track in play
     * order.
     */
    private int current = -1;
    /** The shuffled play order as item indices, or null before the first shuffle. */
    private List<Integer> order;

    /**
     * True only when both resource arrays exist and are non-empty; a missing resource id returns
     * false instead of throwing.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            final Resources res = context.getResources();
            return res.getStringArray(typesRes).length > 0 && res.getStringArray(filesRes).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Synchronized so that two threads shuffling at once cannot each create a generator.
     */
    static synchronized void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int currentIndex() {
        return current;
    }

    AudioItem currentItem() {
        return getItem(current);
    }

    /**
     * Takes any value unchecked; an out-of-range index makes currentItem() return null.
     */
    void setCurrentIndex(int index) {
        current = index;
    }

    boolean isCurrentIndex(int index) {
        // The index -1 never counts as current, even while current is -1.
        return index >= 0 && index == current;
    }

    String uriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first item whose uri equals the given one, or -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * Two playlists match by id alone, whatever their tracks; a null id matches nothing.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Compares the order lists by reference: it is true only when both share one list object,
     * which includes two playlists that were never shuffled, whose orders are both null.
     */
    boolean isSameQueue(Playlist other) {
        return other != null && order == other.order;
    }

    boolean isSameInstance(Object other) {
        return this == other;
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        // The new order is built from the current list, so a shuffle is needed again after items
        // are added or removed.
        ensureInitialized();
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        // The swap puts the current track at position 0, so advancing from it plays every other
        // track once before wrapping. With no valid current track, the order stays as it was
        // shuffled.
        if (isValidIndex(current))
            Collections.swap(order, 0, order.indexOf(current));
    }

    private boolean shuffled() {
        // Besides SHUFFLE mode, the order's size must equal the list size. A stale order from a
        // list of another length is ignored, and play goes in list order.
        return playbackOrder == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    /**
     * Moves to the next track in play order and returns it. At the end of a track ONE_TRACK repeats
     * it, and the end of the list stops (null) unless ALL_TRACKS is set; next wraps round.
     */
    AudioItem advance(TrackAdvance how) {
        if (items.isEmpty())
            return null;
        // Returns the same item without moving current, so the track plays again.
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current))
            return currentItem();
        // In shuffle mode the position is the current track's place in the order, not its index.
        // For example, with order [2, 0, 1] and current 0, indexOf gives 1, the position becomes
        // 2, and current becomes order.get(2) = 1. With current -1, indexOf gives -1, so play
        // starts at position 0.
        int position = (shuffled() ? order.indexOf(current) : current) + 1;
        if (position >= items.size()) {
            // Past the last position, an automatic advance with repeat OFF returns null and leaves
            // current on the last track. Example: with 3 items and current 2, the position is 3,
            // so play stops. A manual next or ALL_TRACKS wraps to position 0.
            if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return null;
            position = 0;
        }
        current = shuffled() ? order.get(position) : position;
        return currentItem();
    }

    AudioItem previous() {
        if (items.isEmpty())
            return null;
        // Steps back one place in play order; previous() has no repeat rule and always wraps.
        int position = (shuffled() ? order.indexOf(current) : current) - 1;
        // From the first position, or from -1 in list order where the position is -2, it wraps to
        // the last item.
        if (position < 0)
            position = items.size() - 1;
        current = shuffled() ? order.get(position) : position;
        return currentItem();
    }

    /**
     * Builds a playlist from track arrays: the screen's resource arrays or the ones a manager read.
     */
    static class PlaylistExpander {
        String id;
        String folder;
        PlaylistSource loadMode = PlaylistSource.AUTOMATIC;
        ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Volatile so that cancel() on another thread is seen by the loop in expand. The builder
         * reuses the loader's state enum: expand moves it from PENDING to RUNNING, and build moves
         * it from RUNNING to DONE.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The id is the class name of the given context, and the folder is null.
         */
        PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * All four arrays come from resources; a missing id throws Resources.NotFoundException.
         */
        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** The track types are the names of AudioItem.Source, in any case. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING builder becomes RUNNING, so a cancelled builder stays cancelled.
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            // The three other arrays must be at least as long as files. Each type is trimmed and
            // upper-cased with Locale.US, so the case mapping does not depend on the device's
            // language. An unknown type makes valueOf throw IllegalArgumentException. A cancel
            // stops the loop, and items keeps the tracks read so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Source.valueOf(types[i].trim().toUpperCase(Locale.US))));
            items = tracks;
            return this;
        }

        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // The built playlist gets its own copy of the list, so a later expand on this builder
            // does not change it. Its current index starts at -1.
            playlist.items = new ArrayList<AudioItem>(items);
            // A build without a prior expand leaves the state PENDING.
            if (state == PlaylistLoader.LoaderState.RUNNING)
                state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because cancel, or a check from another thread, may race with load and save.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The file's time stamp in ms, set by load. */
        long lastModified;
        /**
         * Set by the constructor for save, or replaced by a successful parse in load; build
         * returns it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A missing file throws FileNotFoundException. */
        void load(Context context, String file) throws IOException {
            // If cancelled, the method returns without touching the file, and the playlist stays
            // as it was.
            if (!begin())
                return;
            final File f = new File(context.getFilesDir(), file);
            // A missing or unreadable file throws here, outside the try, so the state stays
            // RUNNING instead of becoming FAILED.
            final InputStream in = new FileInputStream(f);
            try {
                // The buffer is sized from the file length; read() may return fewer bytes, so the
                // loop keeps filling from offset n.
                final byte[] data = new byte[(int) f.length()];
                int n = 0;
                // A cancel stops reading, and the JSON is then parsed from only the first n bytes.
                while (n < data.length && !isCancelled()) {
                    final int read = in.read(data, n, data.length - n);
                    if (read < 0)
                        break;
                    n += read;
                }
                final JSONObject json = new JSONObject(new String(data, 0, n, "UTF-8"));
                final Playlist p = new Playlist();
                // A null fallback keeps a missing id or folder as null. save leaves such keys out,
                // because org.json drops a key whose value is null.
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                // These three keys and each track's uri, title, description and source are
                // required. A missing key throws JSONException, and an unknown enum name throws
                // IllegalArgumentException; both become an IOException below.
                p.loadMode = PlaylistSource.valueOf(json.getString("loadMode"));
                p.playbackOrder = ShuffleMode.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
                            t.getString("description"), AudioItem.Source.valueOf(t.getString("source")));
                    // The tags are optional; optString returns "" when a tag is absent.
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.items.add(item);
                }
                // The playlist is replaced even if a cancel cut the track loop short; end() then
                // leaves the state CANCELLED.
                playlist = p;
                // The time stamp is taken only after a full parse.
                lastModified = f.lastModified();
                end();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist given to the constructor, in the same keys that load reads back. The
         * current index, the shuffle order and the playback state are not written.
         */
        void save(Context context, String file) throws IOException {
            if (!begin())
                return;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                final String json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name()).put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks).toString();
                // Overwrites any earlier file of the same name. An IOException while writing
                // leaves the state RUNNING, because only JSONException is caught.
                final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file));
                try {
                    out.write(json.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The context is not used; this returns the loaded or given playlist, or null if neither
         * exists.
         */
        Playlist build(Context context) {
            return playlist;
        }

        /** A loader cancelled before it starts does nothing. */
        private boolean begin() {
            if (isCancelled())
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * A cancel during the work is kept, so the caller can tell it from DONE.
         */
        private void end() {
            if (!isCancelled())
                state = LoaderState.DONE;
        }
    }
}
