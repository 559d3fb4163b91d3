package com.obletra.elavemmusica;

/**
 * Receives the tags AssetInfoTask or NetworkInfoTask read.
 */
interface TrackInfoListener {

    /** info is null if the tags could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
