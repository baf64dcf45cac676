package com.privinor.computergamesringtones;

/**
 * One cached audio file: its status, download progress, target path and whether it is downloaded
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.NONE;
    int progress;
    String targetPath = "";
    boolean downloaded;

    /**
     * An item with the empty values: NONE, no progress, an empty path, not downloaded
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
