package com.obletra.elavemmusica;

/**
 * The app's cache settings, fixed when the app is built.
 */
final class CacheSettings {

    private CacheSettings() {}

    /**
     * Downloads go to the cache folder and stay there until deleted.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Downloads still QUEUED when a screen syncs with the cache are started again.
     */
    static boolean autoDownload() {
        return true;
    }
}
