package com.bravenix.anak.sekolahminggu2;

// One cached download: where its file goes, how far it got and whether the file is on disk.
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.NONE;
    public int progress;
    public boolean downloaded;

    // The item of a URI that has no entry.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
