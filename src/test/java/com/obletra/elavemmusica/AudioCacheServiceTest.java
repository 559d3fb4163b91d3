/*
 * Robolectric tests of AudioCacheService. The tests start it with action intents through
 * onStartCommand and then run the IntentServices it queues one at a time on the test thread. Files
 * are served from a LocalHttpServer, and the tests check the cache items, the files on disk, the
 * saved cache files and the local broadcasts a receiver collects in order. A static map registry
 * outlives each service instance, so it is cleared after every test and on each simulated process
 * restart.
 */
package com.obletra.elavemmusica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.obletra.elavemmusica.";
    private static final String PLAY = P + "audio.action.PLAY";
    /**
     * The app's IntentServices that runStartedServices runs in place; any other started intent is
     * only recorded.
     */
    private static final List<Class<? extends IntentService>> SERVICES = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
    /**
     * Every cache file name the tests use. clearRegistry drops each one from the static registry,
     * so no loaded map carries over into the next test.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "a.dat", "b.dat", "Audio608944_cache.dat"};

    private Application app;
    private LocalHttpServer server;
    private String tmpdir;
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Started services that are not IntentServices of the app, such as the autoplay intent. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Filled with the low byte of each index (song[300] is (byte) 300 = 44), so a byte-for-byte
     * comparison catches truncated or shifted copies.
     */
    private final byte[] song = new byte[50000];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory; the JVM does not.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The cache code presumably writes through java.io.tmpdir, so it is pointed at the app's
        // cache folder here and restored in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        server = new LocalHttpServer();
        for (int i = 0; i < song.length; i++) song[i] = (byte) i;
        IntentFilter filter = new IntentFilter();
        // Covers every cache broadcast the tests read. An intent that carries CATEGORY_DEFAULT
        // matches only because the filter lists that category too.
        for (String b : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "LOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    private AudioCacheService newService() {
        // Each controller is kept so tearDown can destroy every service still alive.
        controllers.add(Robolectric.buildService(AudioCacheService.class).create());
        return controllers.get(controllers.size() - 1).get();
    }

    /** A new process: the old service is gone, the map registry empty, the files stay. */
    private AudioCacheService restart() {
        // Removes the first controller, the service made in setUp. Each test restarts at most
        // once, so that is the service being replaced.
        controllers.remove(0).destroy();
        clearRegistry();
        return newService();
    }

    private static void clearRegistry() {
        for (String name : CACHE_FILES) AudioCacheService.registerMap(name, null);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        server.close();
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        clearRegistry();
    }

    /** Starts the service with an action; arg is the URL, or the cache file of SAVE_CACHE. */
    private void send(String action, String arg, boolean autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // The same argument goes into both extras, and each action reads the one it needs.
        intent.putExtra(P + "extra.FROM_URI", arg);
        intent.putExtra(P + "extra.FILENAME", arg);
        if (autoplay) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            // The autoplay PendingIntent targets AudioService's PLAY action. When the service
            // fires it, the start is not one of SERVICES, so it ends up in otherStarts, where
            // tests count it.
            Intent play = new Intent(PLAY).setClassName(app, P + "AudioService");
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        }
        // Delivered directly with start id 1. Idling the main looper then runs the work and
        // delivers the broadcasts it posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the started IntentServices one by one, as the system would, and delivers their broadcasts. */
    private void runStartedServices() {
        Intent next;
        // getNextStartedService removes each intent it returns. Services started while a handler
        // runs are queued again, so the loop runs until no starts remain.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = null;
            for (Class<? extends IntentService> c : SERVICES) {
                if (c.getName().equals(next.getComponent().getClassName())) type = c;
            }
            if (type != null) {
                Robolectric.buildIntentService(type, next).create().handleIntent();
            } else {
                otherStarts.add(next);
            }
            // Idling after each service delivers its broadcasts before the next one runs, so
            // broadcasts keeps the real order.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * For work done off the main thread: the check is polled up to 500 times at 10 ms apart, about
     * 5 seconds, idling the looper between polls, and the test fails if it never becomes true.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The latest broadcast with that action, or null if none arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) found = intent;
        }
        return found;
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the status text of each STATUS_CHANGE broadcast, in arrival order.
            if (intent.getAction().endsWith("STATUS_CHANGE")) list.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }

    private String download(String path, boolean autoplay) {
        String url = server.serve(path, song);
        send("DOWNLOAD", url, autoplay);
        runStartedServices();
        return url;
    }

    @Test
    public void downloadEndsInCacheAndStartsAutoplay() throws Exception {
        // A single download passes through QUEUED, DOWNLOADING and DOWNLOADED, lands under
        // cache/audio with the served bytes, and fires exactly one PLAY start.
        String url = download("/music/song.mp3", true);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        File file = new File(service.getFilePath(url));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(1, otherStarts.size());
        assertEquals(PLAY, otherStarts.get(0).getAction());
    }

    @Test
    public void secondDownloadOfCachedUrlSaysAlreadyInCache() throws Exception {
        String url = download("/song.mp3", false);

        // A URL already on disk starts no downloader. The service answers with ALREADY_IN_CACHE
        // and the file path, and the item's state becomes READY.
        send("DOWNLOAD", url, false);

        Intent already = last("ALREADY_IN_CACHE");
        assertEquals(url, already.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(service.getFilePath(url), already.getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savingTheOldFileLeavesTheNewFilesChangesUnsaved() throws Exception {
        String url = server.serve("/song.mp3", song);
        // Switching files twice queues a save of a.dat; the download then changes b.dat's map.
        service.switchFile("a.dat");
        service.switchFile("b.dat");
        send("DOWNLOAD", url, false);
        // only the save of a.dat runs, after b.dat's map changed
        Intent next;
        // Only the saver intents run; the other started intents are drained without running, so
        // the download never happens.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
            }
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("a.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Start id 2; with ONLY_IF_CHANGED a save is queued only when the current map has unsaved
        // changes, and its file name must be b.dat.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("b.dat", save.getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void missingUrlEndsInError() throws Exception {
        // A URL the server was never given is expected to return 404, which shows up in the error
        // message. No autoplay start may follow a failed download.
        String url = server.url("/missing.mp3");
        send("DOWNLOAD", url, true);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.hasCachedFile(url));
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(otherStarts.isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/song.mp3", false);
        File file = new File(service.getFilePath(url));

        send("DELETE", url, false);
        // The delete finishes off the main thread, so the test polls for its broadcast.
        idleUntil(() -> last("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.hasCachedFile(url));
        // After the file is deleted, the URL stays tracked, with its state back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheLoadsBackIntoNewService() throws Exception {
        String url = download("/song.mp3", false);
        // The 4200 ms position must survive a save and a reload in a new service.
        service.setProgress(url, 4200);
        send("SAVE_CACHE", "audio_cache.dat", false);
        runStartedServices();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        CacheItem saved = service.getCacheItem(url);
        String path = service.getFilePath(url);

        // Only the file on disk links the two services, because restart clears the registry.
        AudioCacheService loaded = restart();
        loaded.switchFile("audio_cache.dat");
        runStartedServices();

        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = loaded.getCacheItem(url);
        assertEquals(saved.fileName, item.fileName);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(4200, item.position);
        assertEquals(path, loaded.getFilePath(url));
    }

    @Test
    public void mergeLoadTakesInOldFileOnceAndDeletesIt() throws Exception {
        String url = download("/song.mp3", false);
        // The download is saved under the file name that the merge load reads below.
        send("SAVE_CACHE", "Audio608944_cache.dat", false);
        runStartedServices();
        File old = app.getFileStreamPath("Audio608944_cache.dat");
        assertTrue(old.exists());

        AudioCacheService fresh = restart();
        fresh.startMergeLoad("Audio608944_cache.dat");
        runStartedServices();

        assertTrue(fresh.hasCachedFile(url));
        // The merged file is deleted afterwards, off the main thread. Once it is gone, a second
        // merge load of that name starts no service.
        idleUntil(() -> !old.exists());
        fresh.startMergeLoad("Audio608944_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        String url = server.serve("/song.mp3", song);
        service.switchFile("a.dat");
        send("DOWNLOAD", url, true);
        // The switch to b.dat happens before the queued download runs, so the finished download
        // belongs to a.dat.
        service.switchFile("b.dat");
        runStartedServices();

        // The current map (b.dat) does not know the URL, while the updater has written the
        // DOWNLOADED item into a.dat on disk. Autoplay still fires once.
        assertFalse(service.isTracked(url));
        CacheItem item = AudioCacheLoader.load(app, "a.dat").getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(1, otherStarts.size());
        assertEquals(PLAY, otherStarts.get(0).getAction());
    }
}
