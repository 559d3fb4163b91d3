package com.obletra.elavemmusica;

/**
 * What the cache knows of one URL: the cached file's name inside the cache folder, whether it was
 * downloaded, its state and the stored play position.
 */
class CacheItem {

    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    String fileName = "";
    boolean downloaded;
    CacheState state = CacheState.NONE;
    int position;

    /**
     * A fresh item with no file, for URLs the cache does not know.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.position = position;
        return item;
    }
}
