/*
 * Keeps the download state of audio files in an in-memory AudioCacheMap for one current cache
 * file, and hands the actual work to other services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests arrive as start intents or as direct calls from
 * bound clients. Results come back as local broadcasts, which the four inner receivers turn into
 * map updates and this service's own broadcasts. The fields currentFilename, cacheMap,
 * savingFilename, loadingFilename, activeDownloads and queuedUris are shared by all of these
 * paths, and a static registry maps file names to maps. Receivers are registered in onCreate and
 * unregistered in onDestroy, so results are only handled between those two calls.
 */
package com.obletra.elavemmusica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusCallbacks {

    /**
     * The same channel id is used to create the channel on API 26+ and to build the download
     * notification, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * onStartCommand compares the incoming action against these values; START and SET_ITEM are
     * matched but do nothing beyond creating the service.
     */
    private static final String ACTION_AUDIO_CACHE_START = "com.obletra.elavemmusica.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.obletra.elavemmusica.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.obletra.elavemmusica.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_AUDIO_CACHE_SET_ITEM = "com.obletra.elavemmusica.AudioCache.action.SET_ITEM";
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.obletra.elavemmusica.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE = "com.obletra.elavemmusica.AudioCache.action.DELETE";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers in the same app
     * process get them.
     */
    private static final String BROADCAST_STATUS_CHANGE_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_LOADED_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED_ACTION = "com.obletra.elavemmusica.AudioCache.broadcast.SAVED";

    /**
     * Each key is both written onto outgoing intents and read back from incoming broadcasts in
     * this class, so a changed value affects both directions.
     */
    private static final String EXTRA_FILENAME = "com.obletra.elavemmusica.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obletra.elavemmusica.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUDIO_CACHE_ONLY_IF_CHANGED = "com.obletra.elavemmusica.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUDIO_CACHE_MERGE_AND_DELETE = "com.obletra.elavemmusica.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = "com.obletra.elavemmusica.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obletra.elavemmusica.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.obletra.elavemmusica.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.obletra.elavemmusica.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obletra.elavemmusica.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT = "com.obletra.elavemmusica.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.obletra.elavemmusica.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obletra.elavemmusica.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.obletra.elavemmusica.extra.KEY";
    private static final String EXTRA_PATH = "com.obletra.elavemmusica.extra.PATH";
    private static final String EXTRA_FILE = "com.obletra.elavemmusica.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.obletra.elavemmusica.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.obletra.elavemmusica.extra.STATUS";
    private static final String EXTRA_PROGRESS_BYTES = "com.obletra.elavemmusica.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obletra.elavemmusica.extra.TOTAL_BYTES";

    /**
     * Static, so it outlives any one service instance; it is created lazily by registerMap and
     * stays null until a non-empty name is first registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * External observer that statusListener calls after each local STATUS_CHANGE broadcast, but
     * only while it is non-null.
     */
    private CacheStatusCallbacks.StatusListener listener;

    /**
     * Name of the file whose save is in flight, or empty when no save is running; startSaver drops
     * a second save of the same name until the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose normal load is in flight, or empty; merge loads from startMergeLoad
     * do not set it, so they never block a normal load.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When this reaches zero the foreground notification is removed and any unsaved changes are
     * saved.
     */
    private int activeDownloads;

    /**
     * hasUnsavedChanges compares these two millisecond stamps; statusListener and the loader
     * receiver move the first, and a SAVED result for the current file moves the second.
     */
    private long lastStatusChangeTime;
    private long lastSavedTime;
    /**
     * Holds the URIs whose download was started here; every removal path sets it back to null when
     * it empties, which is why isQueued checks for null first.
     */
    private Set<String> queuedUris;

    /**
     * Name of the file that backs cacheMap, or empty when none has been chosen; save and load
     * requests without a name fall back to it.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; the saver receiver and startLoader reset it to
     * empty after starting that load.
     */
    private String pendingFilename = "";

    /**
     * Turns each map delete result into a DELETED broadcast or an ERROR broadcast with a message;
     * it is attached again to every map that becomes current.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Initial map built when the instance is created; onCreate replaces it if it is null or is the
     * static sharedInstance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Stamping the time first means any status change makes hasUnsavedChanges true; the broadcast
     * then carries the enum name and the item key.
     */
    private StatusListener statusListener = (key, status) -> {
        lastStatusChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26+; low importance, secret lock-screen
        // visibility and no badge, lights or vibration keep repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure this service never writes into the static sharedInstance and always works on
        // a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.sharedInstance) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        // Without this listener, status changes in the map would neither be stamped for saving nor
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Listens for the five FileDownloader results; the default category matches the category
        // those broadcasts are sent with.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obletra.elavemmusica.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obletra.elavemmusica.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obletra.elavemmusica.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Resetting savingFilename here means no save counts as in flight when the service starts.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obletra.elavemmusica.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        // The loader can report LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, and each is handled in
        // AudioCacheLoaderReceiver.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obletra.elavemmusica.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Receives the results of the SET_DOWNLOADED requests that the downloader receiver sends
        // for files other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_AUDIO_CACHE_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFilename; if both are empty, startSaver
            // returns without saving.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With onlyIfChanged set, a save runs only if a status changed after the last save,
            // for example a change at 1000 and a save at 900. Without the flag, the save always
            // runs.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM)) {

        } else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD)) {
            // Missing boolean extras default to false and a missing PendingIntent is null, which
            // enqueueDownload treats as no autoplay target.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(url, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(url);
        }

        // The system will not recreate the service just to redeliver a start intent after it is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * Runs when the download count reaches zero and in onDestroy, and writes to the current file
     * only if a status changed after the last save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Unlike saveCurrentIfChanged, this saves whether or not anything changed, but it is still
     * dropped when the same name is already saving.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under the file name before the saver starts, so the registry holds the
     * map for that name. savingFilename is set before the start call, so repeated requests for the
     * same name are dropped until a result arrives. startForegroundService on API 26+ requires the
     * started service to enter the foreground promptly.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return;
        } else if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;

        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Marks the name as loading so duplicate requests are ignored; a pending load of the same name
     * is cleared because it is now running.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;

        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * A null map removes the name from the registry, and an empty or null name is ignored; the
     * registry itself is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        } else if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps == null) {
                return;
            }
        }

        if (map == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, map);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Loads another cache file so that its entries can be folded into the current map, unless that
     * file was already marked not found or is the current file. The notfound_ flag read here is
     * written by markNotFound, and nothing in this class clears it. The MERGE_AND_DELETE extra
     * makes the loader receiver take the merge path.
     */
    public final void startMergeLoad(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                String key = "notfound_" + filename;
                notFound = sharedPreferences.getBoolean(key, false);
            }
        }

        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * If no map is registered for the name, an empty one is created, registered and made current,
     * and a load from storage is started. Its result arrives later by broadcast, after
     * currentFilename has been set below. If a map exists, listeners are moved onto it and, when
     * merge is true, the current entries are merged into it before it becomes current.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteResultListener = mapDeleteListener;
            map.statusListener = statusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Switching to the same name does nothing. With no current name, the entries collected so far
     * are merged into the target. Otherwise the current map is registered under its own name and
     * saved, then the target is loaded without merging. Example: current "a", switchFile("b")
     * saves "a", then reuses or loads "b".
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            } else if (currentFilename == null || currentFilename.length() <= 0) {
                switchTo(filename, true);
                return;
            }
            registerMap(currentFilename, cacheMap);
            // saveFile checks filenames
            saveFile(currentFilename);
        }

        switchTo(filename, false);
    }

    /**
     * Both stamps start at 0, so a fresh service reports no changes until a status changes.
     * Example: change at 1000 and save at 900 means unsaved; a SAVED broadcast of the current file
     * at 1200 makes it saved again.
     */
    private boolean hasUnsavedChanges() {
        return (lastStatusChangeTime > lastSavedTime);
    }

    /**
     * Created lazily because every removal path sets the set to null once it empties.
     */
    private void trackQueued(String url) {
        if (queuedUris == null) {
            queuedUris = new android.support.v4.util.ArraySet<String>();
        }
        queuedUris.add(url);
    }

    /**
     * Also false for a null URL, so an untracked result never changes the download count.
     */
    final boolean isQueued(String url) {
        return ((queuedUris != null) && (url != null) && queuedUris.contains(url));
    }

    /**
     * Plain download: cached files are reused, nothing autoplays, and no PendingIntent is sent.
     */
    public final boolean download(String fromURI) {
        return enqueueDownload(fromURI, false, false, null);
    }

    /**
     * Built once and shared; enqueueDownload and the progress handler change only its text and
     * progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already queued returns true without counting it again or posting a new
        // notification.
        if (isQueued(fromURI)) {
            return true;
        }

        // Empty text clears the file name left on the shared builder by an earlier progress
        // update.
        String msg = "";
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(msg);

        Notification notification = builder.build();

        // Counts one for each call that gets past the duplicate check. The finish, cancel and
        // error handlers decrement it, and so do the returns below that start no download.
        activeDownloads++;
        // Entering the foreground comes before any check, so the early returns below must undo it
        // through endUntrackedDownload; progress updates later reuse this notification id.
        startForeground(R.id.audio_download_notification, notification);

        String path = "";
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is reported as
            // ALREADY_IN_CACHE and set to READY. If the file is gone, the code goes on to a fresh
            // download.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                path = cacheMap.getPath(fromURI);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromURI);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    endUntrackedDownload();
                    return true;
                }
            }

            // When the cache is disabled, no download starts and the call ends at the false return
            // below.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);

                // The directory is created before a path is made inside it; the stored path is
                // then read back from the map for the intent.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();
                path = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
                intent.putExtra(EXTRA_ACCEPT, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name travels with the request so that the receivers can tell
                // whether a result belongs to the map that is current when it arrives.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // skips the cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // An HTML response is rejected even though the Accept header asks only for audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(intent);
                // The URI is tracked only after the start call, so a later duplicate request
                // returns early and a result for it lowers the count.
                trackQueued(fromURI);
                return true;
            }
        }

        // Reached for a null map, an empty URI, or a disabled cache.
        endUntrackedDownload();
        return false;
    }

    /** Undoes the count and notification of an enqueueDownload call that started no download. */
    private void endUntrackedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the count and the queue are updated
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromURI);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obletra.elavemmusica.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when nothing applies: no map, an empty URL, a disabled cache, or an item that
     * is not cached. A cached item returns true even with no stored path. An existing file is
     * deleted in the background, and success marks it not downloaded and READY before the DELETED
     * broadcast. A file already missing is reset at once with no broadcast.
     */
    public final boolean deleteCached(String url) {
        if (cacheMap == null || url == null || url.length() <= 0 || !CacheSettings.isCacheEnabled()) {
            return false;
        }

        if (cacheMap.isCached(url)) {
            String filePath = cacheMap.getPath(url);
            if (filePath == null || filePath.length() <= 0) {
                return true;
            } else if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, filePath);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
            }
            return true;
        }

        return false;
    }

    /**
     * This and the accessors below delegate to the current map; after onDestroy sets it to null
     * they return an empty item, false, or an empty path, or do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    public final boolean hasCachedFile(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    public final void setDownloadedFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     * A result is handled only when it names the current file or its URI is an entry in the
     * current map; results for other files can still be forwarded to the updater in the DOWNLOADED
     * branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file-name extra never counts as the current file, even while
            // currentFilename is empty.
            boolean isCurrentFile = (intentFilename != null && intentFilename.equals(currentFilename));

            if ("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.contains(fromURI))) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Tracking again here means a result later lowers the count even if this URI
                    // was missing from the queue set.
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    trackQueued(fromURI);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_DOWNLOADING_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromURI);
                    i.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(i);
                }
            }

            // When the URI is in the current map but the file name is not current, both the local
            // update and the updater request below run.
            if ("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromURI)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent is fired only when autoplay was requested; a cancelled
                        // PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {}
                            }
                        }

                        // Read before the removal below, since removing the URI would make
                        // isQueued false.
                        boolean tracked = (isCurrentFile || isQueued(fromURI));
                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);

                        if (tracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a file other than the current one, the original extras plus file name,
                    // key and path go to AudioCacheUpdater, so that the entry can be marked
                    // downloaded in that file's stored cache. The request is made only when all
                    // three values are non-empty.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        Intent i = new Intent("com.obletra.elavemmusica.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentFilename);
                        i.putExtra(EXTRA_KEY, fromURI);
                        i.putExtra(EXTRA_PATH, toPath);

                        if (intentFilename != null && !intentFilename.isEmpty()) {
                            if (fromURI != null && !fromURI.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.obletra.elavemmusica.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.contains(fromURI))) {

                    // Both values default to 0 when absent; the int casts keep only the low 32
                    // bits, so only sizes below about 2 GB show as sent.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long fileSize = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Show only the file name, without its directory
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;

                        // Example: "/x/y/song.mp3" gives index 4, and substring(5) yields
                        // "song.mp3"; with no separator of either kind the whole path is shown.
                        int idx = filename.lastIndexOf('/');
                        if (idx < 0) {
                            idx = filename.lastIndexOf('\\');
                        }

                        if (idx >= 0) {
                            idx += 1;
                            filename = filename.substring(idx);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) fileSize, (int)progress, false);

                    Notification notification = builder.build();

                    // Using the foreground notification's id replaces that notification instead of
                    // adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The status is always set to CANCELLED, but the count drops only for the current file
            // or a queued URI, so untracked results cannot push it down.
            if ("com.obletra.elavemmusica.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.contains(fromURI))) {

                    cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isQueued(fromURI)) {

                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty message is broadcast with the URI; otherwise a generic error with an
            // empty file extra is sent.
            if ("com.obletra.elavemmusica.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.contains(fromURI))) {

                    cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ERROR_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_ERROR_MESSAGE, message);
                        i.putExtra(EXTRA_FILE, fromURI);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isQueued(fromURI)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * After any result for the file being saved, a pending load starts, so loads requested during
     * a save wait until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obletra.elavemmusica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one being saved are ignored. Only a save of
                // the current file makes its changes count as saved.
                if (filename != null && filename.equals(savingFilename)) {
                    if (filename.equals(currentFilename)) lastSavedTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.obletra.elavemmusica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.obletra.elavemmusica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads and normal loads share these actions and are told apart by the MERGE_AND_DELETE
     * extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obletra.elavemmusica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false);
                    // Merge path: this runs only when a map is registered under the loaded name.
                    // The current entries are merged into that map, which becomes current and is
                    // registered under currentFilename. The source file in the app's files
                    // directory is then deleted and marked not found, and the name leaves the
                    // registry. Example: current "main" merging "old" leaves the combined map
                    // under "main".
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getMap(filename);

                            if (map != null) {
                                if (map != null) {
                                    map.deleteResultListener = mapDeleteListener;
                                    map.statusListener = statusListener;

                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }

                                    cacheMap = map;
                                    registerMap(currentFilename, cacheMap);
                                }

                                File mergedFile = getFileStreamPath(filename);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {}
                                    }).execute(mergedPath);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping a change makes the merged result count as unsaved, so
                                // the next conditional save writes it.
                                lastStatusChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchTo(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastStatusChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Only a cancel for the file being loaded is reported and frees loadingFilename for a
            // new request.
            if ("com.obletra.elavemmusica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing merge source is only marked, so startMergeLoad skips it afterwards; a
            // missing file in a normal load is reported as an error.
            if ("com.obletra.elavemmusica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors from merge loads are dropped silently; only the file being loaded produces an
            // ERROR broadcast.
            if ("com.obletra.elavemmusica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles the result of a SET_DOWNLOADED request: DOWNLOADED is broadcast whenever a key is
     * present, but the count drops only for URIs still queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay runs here for downloads that belonged to a file other than the
                    // current one, since the downloader receiver only fires it for handled
                    // results.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    if (isQueued(fromURI)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast; it only ends the bookkeeping for a
            // queued URI.
            if ("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isQueued(fromURI)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.obletra.elavemmusica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isQueued(fromURI)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromURI);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast helpers send local broadcasts with the default category, and the receivers
     * above depend on that category to match.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file extra is empty and no message is set, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * apply() writes in the background; the notfound_ prefix must match the key read by
     * startMergeLoad.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receivers go first so that no further results arrive. Clearing savingFilename lets the final
     * conditional save start even if an earlier save was still running. The listeners are detached
     * because the map may stay in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteResultListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a ServiceBinder constructed with this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
