package com.obletra.elavemmusica;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URL. Worker threads use it as well as the main thread, so
 * every access holds the map's lock; items leave it only as copies, and the listeners are called
 * after the lock is released.
 */
class AudioCacheMap {

    interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    private static final int FILE_VERSION = 1;

    static volatile AudioCacheMap sharedInstance;

    volatile CacheStatusCallbacks.StatusListener statusListener;
    volatile DeleteResultListener deleteResultListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
    }

    /**
     * Copies the other map's items into this one; where both hold a URL, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the URL's item, or an empty item for an unknown URL.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The cache folder: "audio" in the app's cache directory, which Android sets as
     * java.io.tmpdir for the app's process.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new path in the cache folder for the URL, named after its hash and its last segment.
     */
    String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cached file's path for a URL, "" for a URL with no file; an argument that is no URL of
     * this map is taken as a file name in the cache folder. Never null.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return new File(getDirectory(), key).getPath();
        }
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Stores the play position in milliseconds.
     */
    synchronized void setProgress(String key, int position) {
        item(key).position = position;
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The status listener hears only real changes, on the calling thread.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        CacheStatusCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.position);
        }
        data.flush();
    }

    /**
     * Reads a map written by write; the listeners are left for the cache service to attach.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.position = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
