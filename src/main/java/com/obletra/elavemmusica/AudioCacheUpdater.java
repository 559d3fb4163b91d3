/*
 * Records a finished download in a cache file other than the current one. It takes the map
 * AudioCacheService holds for that filename, else loads the file through AudioCacheLoader, else
 * starts an empty map when no file exists. It then marks the key and writes the whole map back
 * through AudioCacheSaver.save. Any IOException on the way turns the SAVED broadcast into ERROR.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the current one: marks EXTRA_KEY
 * downloaded at EXTRA_PATH in cache file EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the
 * file itself) and saves that file. Broadcasts SAVED, with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obletra.elavemmusica.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.obletra.elavemmusica.extra.KEY";
    private static final String EXTRA_PATH = "com.obletra.elavemmusica.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This shares the notification id and builder with AudioCacheSaver, so either service
        // running shows the same saving notice.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map gets only this key, and the save
                    // below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path, the downloaded flag and the status are all set before the single save, so
            // the file never holds a half-updated entry.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.obletra.elavemmusica.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied whole, so receivers can match the result to the
        // filename, key and path they asked for.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
