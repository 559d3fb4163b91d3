/*
 * Calls FileDownloader's onHandleIntent directly against a LocalHttpServer and records every local
 * broadcast it sends. actions() idles the main looper and cuts each action down to its last dotted
 * segment, so tests compare short sequences such as DOWNLOADING then DOWNLOADED. The tests cover a
 * full download with byte-for-byte content, a folder target, a cancel sent from the test thread
 * during a slow download on a worker thread, and error reporting for missing extras and an
 * unserved path.
 */
package com.obletra.elavemmusica;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the downloader's extra keys and broadcast actions.
     */
    private static final String PREFIX = "com.obletra.elavemmusica.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalHttpServer server;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        Context context = RuntimeEnvironment.getApplication();
        target = new File(context.getCacheDir(), "track.mp3");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is built but its intents are handled by calling onHandleIntent directly, so
        // each download runs on the calling thread.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String url) {
        return new Intent().putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", target.getPath());
    }

    private List<String> actions() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // For example the action ending in broadcast.PROGRESS becomes PROGRESS.
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    @Test
    public void downloadsTheFileAndReportsDownloaded() throws Exception {
        // 3 MiB of bytes cycling 0 to 255, so the content check below catches dropped or reordered
        // chunks.
        byte[] body = new byte[3 * 1024 * 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        String url = server.serve("/track.mp3", body);

        downloader.onHandleIntent(request(url));

        assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED]", actions().toString());
        // Index 3 is DOWNLOADED, and it echoes the source URL and the absolute target path.
        Intent downloaded = broadcasts.get(3);
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The last PROGRESS carries the full byte count.
        assertEquals(body.length, broadcasts.get(2).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFolderTargetTakesItsFileNameFromTheUrl() throws Exception {
        String url = server.serve("/music/song.mp3", new byte[100]);
        File folder = target.getParentFile();

        // TO_PATH is replaced with the folder, so the file name song.mp3 comes from the URL path.
        downloader.onHandleIntent(request(url).putExtra(PREFIX + "extra.TO_PATH", folder.getPath()));

        assertEquals(100, new File(folder, "song.mp3").length());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Chunks are delayed so the 1,638,400-byte download is still running when the cancel
        // arrives.
        server.delayPerChunk = 20;
        String url = server.serve("/long.mp3", new byte[8192 * 200]);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(url)));
        // The test polls until the target file appears, which shows the download has started
        // writing.
        worker.start();
        while (!target.exists()) Thread.sleep(10);

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url);
        // The cancel is matched by FROM_URI and sent through onStartCommand on the test thread
        // while the worker is still inside onHandleIntent.
        downloader.onStartCommand(cancel, 0, 2);
        // Waits at most 10 s; a worker still alive after that fails the next assertion.
        worker.join(10000);

        assertFalse(worker.isAlive());
        List<String> actions = actions();
        assertFalse(actions.contains("DOWNLOADED"));
        assertEquals("CANCELLED", actions.get(actions.size() - 1));
        // A cancelled download leaves no partial file behind.
        assertFalse(target.exists());
    }

    @Test
    public void missingUriOrPathAndHttpErrorsAreReportedAsErrors() {
        // Missing FROM_URI, missing TO_PATH, then a path the server does not serve; only the last
        // gets as far as DOWNLOADING before its error.
        downloader.onHandleIntent(new Intent().putExtra(PREFIX + "extra.TO_PATH", target.getPath()));
        downloader.onHandleIntent(new Intent().putExtra(PREFIX + "extra.FROM_URI", server.url("/a.mp3")));
        downloader.onHandleIntent(request(server.url("/missing.mp3")));

        assertEquals("[ERROR, ERROR, DOWNLOADING, ERROR]", actions().toString());
        assertNotNull(broadcasts.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The error for the unserved path echoes its URL, and no target file is left.
        assertEquals(server.url("/missing.mp3"), broadcasts.get(3).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(target.exists());
    }
}
