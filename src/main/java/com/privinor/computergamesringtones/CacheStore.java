package com.privinor.computergamesringtones;

/**
 * A store of cache items, each kept by the URI it is downloaded from
 */
public interface CacheStore {

    /**
     * Hears each change of an item's status
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String cacheId, int progress);

    void setStatusWithProgress(String cacheId, int progress, CacheItem.Status status);

    void setStatus(String cacheId, CacheItem.Status status);

    void setTargetPath(String cacheId, String path);

    void setDownloaded(String cacheId, boolean downloaded);

    boolean isDownloaded(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String makePath(String fromUri);
}
