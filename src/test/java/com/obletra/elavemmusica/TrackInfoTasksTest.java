/*
 * Tests three track-info tasks against servers on the local machine. A StreamServer is started
 * before each test and stopped after it. The stream listener appends each result object, or a "url
 * code" string for each error, to calls in the order they arrive, and the tests compare that
 * sequence. await blocks on the task's result and then idles the main looper, so the callback has
 * run before any assertion. The stream tests cover a status with one open listener and lookups
 * that fail. The last test covers asset tags read through the shadow metadata retriever and a
 * remote source that throws.
 */
package com.obletra.elavemmusica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> calls = new ArrayList<>();
    private StreamServer streamServer;

    /**
     * Results are stored as objects and errors as strings, so a test can tell them apart by type.
     */
    private final StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(AudioResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        streamServer = StreamServer.start(context);
    }

    @After
    public void stopServer() {
        streamServer.stop();
    }

    /** Runs the task to its end and the main looper until its callback has run. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // Fails with a TimeoutException if the task takes more than 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String liveUrl() {
        return context.getString(R.string.stream_server_url) + "/live";
    }

    @Test
    public void streamStatusCountsOpenListeners() throws Exception {
        // Opens and reads from the live stream, so one listener is connected while the status task
        // runs. The test expects one current, unique and peak listener, a maximum of 32 and a
        // bitrate of 64.
        HttpURLConnection listener = (HttpURLConnection) new URL(liveUrl()).openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read(new byte[44]);
            await(new StreamInfoTask(streamListener).execute(liveUrl()));
        } finally {
            // Disconnects even if the task fails, so the connection does not stay open after the
            // test.
            listener.disconnect();
        }
        assertEquals(1, calls.size());
        AudioResult result = (AudioResult) calls.get(0);
        assertEquals(1, result.online);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Live tone", result.getStreamName());
    }

    @Test
    public void streamLookupFailureReportsUrlThenEmpty() throws Exception {
        try (LocalHttpServer web = new LocalHttpServer()) {
            // /radio is never served and answers 404, while /7.html returns a page holding only a
            // welcome text. The task is expected to report the page URL with -3 and then the
            // shared empty result.
            String page = web.url("/radio");
            web.serve("/7.html", "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8));
            await(new StreamInfoTask(streamListener).execute(page));
            assertEquals(page + " -3", calls.get(0));
            assertSame(AudioResult.empty(), calls.get(1));
        }
        calls.clear();
        // Port 1 on the loopback address is expected to have no listener, so the task reports -1
        // and then the empty result.
        String closed = "http://127.0.0.1:1/live";
        await(new StreamInfoTask(streamListener).execute(closed));
        assertEquals(closed + " -1", calls.get(0));
        assertSame(AudioResult.empty(), calls.get(1));
        // Exactly two calls are expected: the error, then the empty result, which assertSame
        // requires to be the same instance.
        assertEquals(2, calls.size());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        String folder = "Audio608944/playlist_1045950_869516_608944/";
        String first = context.getResources().getStringArray(R.array.Audio608944_track_files)[0];
        AssetFileDescriptor afd = context.getAssets().openFd(folder + first);
        // The data source is keyed by the asset's descriptor, start offset and length, so the
        // shadow retriever returns these tags when the task reads that same range.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "elavem musica");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        await(new AssetInfoTask(info -> calls.add(info)).execute(afd));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("elavem musica", info.artist);
        assertEquals("Test tones", info.album);
        assertEquals("2021", info.year);

        String remote = context.getString(R.string.stream_server_url) + "/missing.ogg";
        // Makes the retriever throw for this URL. The network task is then expected to deliver
        // null rather than a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        await(new NetworkInfoTask(remoteInfo -> calls.add(remoteInfo)).execute(remote));
        assertEquals(2, calls.size());
        assertNull(calls.get(1));
    }
}
