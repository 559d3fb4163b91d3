/*
 * Tests SetRingtoneService by calling onHandleIntent with an audio item, a folder and the ringtone
 * type, then reading the first local broadcast. setUp registers a stub media provider under the
 * "media" authority, so media store calls made during the run reach the stub. In the asset case
 * the track is copied into the public ringtones directory, and the default ringtone URI ends with
 * the id the stub hands out. In the missing-file case an error broadcast names the track's title.
 */
package com.obletra.elavemmusica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store: takes every insert and says each row is audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * No row data is returned for any query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SetRingtoneService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Binds the stub to the "media" authority, so resolver calls on media store URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Added because a filter rejects intents that carry a category it lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Runs the service synchronously, then idles the main looper so the local broadcast is
     * delivered. Only the first broadcast is returned, and the call fails with an index error if
     * none arrived.
     */
    private Intent set(AudioItem item, String folder) {
        service.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    @Test
    public void setsRingtoneFromAssetTrack() throws Exception {
        final String folder = "Audio608944/playlist_1045950_869516_608944";
        final Intent result = set(new AudioItem("tone_a.ogg", "Tone", "", AudioItem.Source.ASSET), folder);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.ogg");
        // The copy must have the same byte length as the asset it came from.
        assertEquals(service.getAssets().openFd(folder + "/tone_a.ogg").getLength(), copy.length());
        // The trailing 7 is the id that the stub's insert appended.
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE))
                .endsWith("/audio/media/7"));
    }

    @Test
    public void reportsErrorForMissingFile() {
        // A file-sourced item whose path does not exist and a null folder. The service is expected
        // to broadcast an error whose message begins with "Unable to set " and the title.
        final Intent result = set(new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.Source.FILE), null);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set Gone"));
    }
}
