/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports outcomes as local broadcasts and records progress as a status name in shared
 * preferences. Load reads a named file through Playlist.PlaylistLoader, rejects it as stale when
 * older than a maximum age, and publishes it in a static field. Expand takes that published
 * playlist, adds tracks from four string-array resources through Playlist.PlaylistExpander,
 * republishes the result and can then save it, so a load must succeed before an expand can. A
 * cancel request is handled on the main thread by setting a flag and marking the current loader
 * and expander cancelled, which the worker checks once its step returns.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio608949_PlaylistManager extends IntentService {
    /**
     * Shared root of the action and broadcast names, also handed out by getPrefix so other
     * components can build matching names.
     */
    private static final String PREFIX = "com.obletra.elavemmusica.Audio608949.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX+"action.";

    public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    private static final String PLAYLIST_EXTRA_PREFIX = "com.obletra.elavemmusica.PlaylistManager.extra.";
    public static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX+"FILENAME";
    public static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX+"FILES_RES_ID";
    public static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String PLAYLIST_EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX+"STATUS";

    private static final String BROADCAST_PREFIX = PREFIX+"broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * Status is stored in this preferences file, so readStatus can read it from any context of the
     * app, including while this service is not running.
     */
    private static final String PREFS_NAME = "com.sampledev.elavemmusica.Audio608949.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and writes on one must be seen on the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load, or the writer of the latest save, and is replaced by
     * each one, so cancel and onDestroy reach only the most recent.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static because an IntentService stops itself once its queue drains, so a load and a later
     * expand or save may run in different instances and still share this playlist.
     */
    private static Playlist loadedPlaylist;

    public Audio608949_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio608949_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist value) {loadedPlaylist = value;}
    static Playlist getLoadedPlaylist() {return loadedPlaylist;}

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs before any intent is handled, so every broadcast below
        // has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistStore is the writer built by savePlaylist and is left alone;
        // otherwise a running or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel takes effect while a long load or expand is still running instead of
            // waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent reaches it later and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // The default is one day. A value of 0 or less turns the age check
                // off, which is what createLoadIntent sends.
                final long maxAgeMillis = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the request with ERROR_LOADING; the error broadcast
                // then carries no file name, because broadcastError skips null values.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist sets the status itself and returns a playlist only in the FRESH
                // case; STALE, NOT_FOUND, ERROR_LOADING and a cancelled load all return null.
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after the load returns, so a playlist finished just as a cancel arrived
                // is dropped rather than published.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The playlist is stored before the broadcast goes out, so receivers can fetch it
                // with getLoadedPlaylist; the broadcast itself carries only the file name and id.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a
                    // load cancelled inside the loader (still LOADING) apart.
                    broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on whatever the last successful load or expand published.
                Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;
                // All four ids must be supplied, since a missing extra yields 0, which names no
                // resource for getStringArray.
                int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // A null name passes this test, since "".equals(null) is false; savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean save = !"".equals(fileName)
                        && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is built from the id and folder, then the mode, order and
                        // repeat settings are copied so the expanded playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.loadMode = playlistToExpand.loadMode;
                            playlistExpander.playbackOrder = playlistToExpand.playbackOrder;
                            playlistExpander.folder = playlistToExpand.folder;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over any result it produced, so a late playlist is
                // neither published nor saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and before
                    // receivers hear of it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expandedPlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // Saves whatever playlist is currently published; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so a file changed during the load gets a
                // negative age and counts as stale when an age limit applies.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = currentTimeMillis - playlistStore.lastModified;
                    // With a one-day limit of 86,400,000 ms, a file last changed two days ago has
                    // age 172,800,000 and is STALE; with limit 0, any age is accepted.
                    if (maxAgeMillis > 0 && (
                       age < 0 ||
                       age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader that becomes playlistStore, so cancel and
        // onDestroy act on this writer; onDestroy leaves it alone while status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // Keeps the status in memory and persists it so other components can query it.
    private void setStatus(PlaylistStatus value) {
        status = value;

        // commit writes synchronously, which is acceptable here since setStatus is called only
        // from the worker thread; the stored value outlives the service, so readers see the last
        // status set.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Stored names come only from setStatus via name(), so they match constants that
            // valueOf can resolve.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the stored status, so it works from any component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service to pass to startService, with the age check
     * switched off.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio608949_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name; the file name and playlist id are
     * added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefix() {return PREFIX;}
}
