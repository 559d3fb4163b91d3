/*
 * Tests the playlist manager service under Robolectric. Each test calls onHandleIntent directly
 * and records the local broadcasts that follow. setUp builds a Manager, registers a receiver for
 * five broadcast actions and seeds the static current playlist. handle and delivered turn each run
 * into a list of short action strings. The tests cover expanding and saving, loading a fresh file,
 * a missing or stale file, and a cancel that comes before or during an expand. The Manager
 * subclass can stall inside its string-array reads, which is how the last test cancels while an
 * expand is running.
 */
package com.obletra.elavemmusica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** The 606048 manager, which can be held while it reads its track arrays. */
    public static class Manager extends Audio606048_PlaylistManager {
        /**
         * When reading is non-null, every getStringArray call counts reading down and then blocks
         * on resume, so resume must be set whenever reading is. Both fields are volatile because
         * the test thread writes them while a worker thread reads them.
         */
        volatile CountDownLatch reading, resume;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // Wraps the real resources so that only getStringArray changes; the wrapper is built
            // from the same assets, metrics and configuration, so other lookups behave as before.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (reading != null) {
                        reading.countDown();
                        try {
                            resume.await();
                        } catch (InterruptedException e) {
                            // getStringArray cannot throw a checked exception, so an interrupted
                            // wait is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                    }
                    return res.getStringArray(id);
                }
            };
        }
    }

    private Manager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // create runs the service's onCreate; intents are later handed to onHandleIntent on the
        // calling thread, not on the service's own worker.
        manager = Robolectric.buildService(Manager.class).create().get();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] { Manager.BROADCAST_PLAYLIST_LOADED, Manager.BROADCAST_PLAYLIST_NOT_LOADED,
                Manager.BROADCAST_PLAYLIST_EXPANDED, Manager.BROADCAST_PLAYLIST_SAVED, Manager.BROADCAST_ERROR })
            filter.addAction(action);
        // A filter rejects any intent that carries a category the filter lacks, so the default
        // category is added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered on the main looper, so this list fills only after that
        // looper is idled.
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The expand test expects the built playlist to keep the id "Screen", and the load test
        // expects the folder "tracks", both seeded here.
        Audio606048_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Screen", "tracks").build());
    }

    /**
     * Names four parallel array resources (files, titles, descriptions, types) and list.json as
     * the target file. Save-after-expanding is set, so a successful expand yields both an EXPANDED
     * and a SAVED broadcast.
     */
    static Intent expandIntent() {
        return new Intent(Manager.ACTION_EXPAND).putExtra(Manager.EXTRA_FILES_RES_ID, R.array.Audio606048_track_files)
                .putExtra(Manager.EXTRA_TITLES_RES_ID, R.array.Audio606048_track_titles)
                .putExtra(Manager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio606048_track_descriptions)
                .putExtra(Manager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio606048_track_types).putExtra(Manager.EXTRA_FILENAME, "list.json")
                .putExtra(Manager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Clears earlier broadcasts first, so the result holds only what this intent caused.
     */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        return delivered();
    }

    /**
     * Each broadcast becomes its action minus the manager's prefix, plus a space and the status
     * extra when one is present. For example, the prefixed action broadcast.PLAYLIST_NOT_LOADED
     * with status NOT_FOUND becomes "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private List<String> delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts)
            actions.add(b.getAction().substring(Manager.getActionPrefix().length())
                    + (b.hasExtra(Manager.EXTRA_STATUS) ? " " + b.getStringExtra(Manager.EXTRA_STATUS) : ""));
        return actions;
    }

    /**
     * maxAge is in milliseconds. A saved file older than that is expected to come back as STALE.
     */
    private Intent loadIntent(long maxAge) {
        return new Intent(Manager.ACTION_LOAD).putExtra(Manager.EXTRA_FILENAME, "list.json")
                .putExtra(Manager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void expandBuildsPlaylistFromArraysAndSavesIt() {
        assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", handle(expandIntent()).toString());

        final Playlist playlist = Audio606048_PlaylistManager.getCurrentPlaylist();
        assertEquals("Screen", playlist.id);
        // The four items mirror the four entries of the track arrays: item 0 is an asset, item 2
        // is remote and item 3 has a live source.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isRemote());
        assertTrue(playlist.getItem(3).source.isLive());
        assertEquals(manager.getResources().getStringArray(R.array.Audio606048_track_descriptions)[2], playlist.getItem(2).description);
        assertTrue(new File(manager.getFilesDir(), "list.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio606048_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadReadsSavedPlaylistBackFresh() {
        // Setting the repeat mode on the seeded playlist before expanding lets the load below show
        // that the mode survives the round trip through list.json.
        Audio606048_PlaylistManager.getCurrentPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        handle(expandIntent());
        // Clears the in-memory playlist, so every value checked afterwards must come from the
        // file.
        Audio606048_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("[broadcast.PLAYLIST_LOADED]", handle(loadIntent(60000)).toString());
        final Playlist playlist = Audio606048_PlaylistManager.getCurrentPlaylist();
        assertEquals("Screen", broadcasts.get(0).getStringExtra(Manager.EXTRA_PLAYLIST_ID));
        assertEquals("tracks", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(manager.getResources().getStringArray(R.array.Audio606048_track_files)[2], playlist.uriAt(2));
        assertTrue(playlist.getItem(2).isRemote());
        assertEquals(PlaylistStatus.FRESH, Audio606048_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadReportsStaleOrMissingFileAsNotLoaded() {
        // Nothing has saved list.json in this test yet, so the load reports NOT_FOUND.
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED NOT_FOUND]", handle(loadIntent(60000)).toString());

        handle(expandIntent());
        // Ages the file by 120000 ms against a 60000 ms max age, so the load reports STALE.
        new File(manager.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 120000);
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED STALE]", handle(loadIntent(60000)).toString());
    }

    @Test
    public void expandAfterCancelEndsOnceAsCancelled() {
        // The cancel arrives through onStartCommand before the expand runs. The expand then ends
        // with a single ERROR CANCELLED_EXPANDING and no EXPANDED or SAVED broadcast.
        manager.onStartCommand(new Intent(Manager.ACTION_CANCEL), 0, 1);
        assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", handle(expandIntent()).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio606048_PlaylistManager.getStatus(manager));

        // Repeats the cancel-before-expand check on the 608944 manager, using its own action
        // prefix, its static loaded playlist and readStatus.
        final Audio608944_PlaylistManager other = Robolectric.buildService(Audio608944_PlaylistManager.class).create().get();
        Audio608944_PlaylistManager.setLoadedPlaylist(Audio606048_PlaylistManager.getCurrentPlaylist());
        other.onStartCommand(new Intent(Audio608944_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        other.onHandleIntent(new Intent(Audio608944_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        // Resets the static playlist so it does not carry over into other tests.
        Audio608944_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio608944_PlaylistManager.readStatus(other));
    }

    @Test
    public void cancelEndsRunningExpandAsCancelled() throws Exception {
        // The worker blocks in its first array read. The test waits for that, sends the cancel,
        // clears reading so the remaining reads pass straight through, and then releases resume.
        manager.reading = new CountDownLatch(1);
        manager.resume = new CountDownLatch(1);
        final Thread worker = new Thread() {
            @Override
            public void run() {
                manager.onHandleIntent(expandIntent());
            }
        };
        worker.start();
        // Waiting here makes the cancel land while the expand is in progress rather than before it
        // starts.
        manager.reading.await();
        manager.onStartCommand(new Intent(Manager.ACTION_CANCEL), 0, 1);
        manager.reading = null;
        manager.resume.countDown();
        // Joining the worker before delivered ensures every broadcast has been posted before the
        // main looper is idled.
        worker.join();

        assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", delivered().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio606048_PlaylistManager.getStatus(manager));
        // A cancelled expand must leave no saved file behind.
        assertFalse(new File(manager.getFilesDir(), "list.json").exists());
    }
}
