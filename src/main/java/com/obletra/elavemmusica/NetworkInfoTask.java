/*
 * Runs MediaMetadataRetriever on a URL off the main thread and hands the TrackInfo, or null on
 * failure, to the listener on the main thread.
 */
package com.obletra.elavemmusica;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given as its URL.
 */
class NetworkInfoTask extends InfoFetchTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    NetworkInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a headers map selects the URL form of setDataSource; no extra headers are
            // sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Both checked and runtime failures from release are swallowed.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing is left to free
        }
    }
}
