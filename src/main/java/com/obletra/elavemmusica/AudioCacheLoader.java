/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. The map is registered only after a complete read; any failure leaves the registry
 * untouched.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder, registers the map under that
 * name with AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.obletra.elavemmusica.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_MERGE_AND_DELETE = "com.obletra.elavemmusica.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // A wrong file version or unknown state from AudioCacheMap.read arrives here as
            // IOException and yields ERROR.
            AudioCacheService.registerMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a missing file broadcasts the action ending in ".FILE_NOT_FOUND".
        Intent resultIntent = new Intent("com.obletra.elavemmusica.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged, false when the request lacked it.
        resultIntent.putExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The stream is closed even when reading throws.
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }
}
