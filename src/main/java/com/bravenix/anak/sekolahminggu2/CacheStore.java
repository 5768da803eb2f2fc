package com.bravenix.anak.sekolahminggu2;

// Cache items by the URI they are downloaded from.
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getCacheItem(String fromUri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String generatePath(String fromUri);
}
