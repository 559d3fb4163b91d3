package com.obletra.elavemmusica;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track ("" where a tag is missing).
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
