package com.obletra.elavemmusica;

/**
 * Implemented by the cache service; its StatusListener hears every state change of a cache map.
 */
interface CacheStatusCallbacks {

    interface StatusListener {
        /**
         * Runs on the thread that changed the state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
