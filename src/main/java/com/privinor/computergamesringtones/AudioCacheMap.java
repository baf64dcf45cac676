/*
 * Keeps one CacheItem per download URI, in insertion order, and turns the whole map into a Parcel
 * and back. Setters go through itemFor, which stores a new empty item on first use. Getters go
 * through getItem, which hands back a fresh empty item without storing it, so reads never add
 * entries. setStatus tells the listener only when the status really changes. writeToParcel and
 * CREATOR must handle the same fields in the same order, because AudioCacheSaver and
 * AudioCacheLoader store exactly this form in a file.
 */
package com.privinor.computergamesringtones;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: items kept by the URI they are downloaded from. A setter on an unknown URI
 * creates its item, and a getter on an unknown URI gives the empty values.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A shared map with no items, so its getters give the empty values of CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads in the order writeToParcel wrote: the count, then for each item its URI,
            // status name, progress, path and downloaded flag as 0 or 1. A status name that is not
            // a constant makes valueOf throw, which AudioCacheLoader reports as ERROR.
            int count = in.readInt();
            for (int n = 0; n < count; n++) {
                String fromUri = in.readString();
                CacheItem item = CacheItem.empty();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.targetPath = in.readString();
                item.downloaded = in.readInt() != 0;
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps first-insertion order, so a saved and reloaded map lists its items in
     * the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // An unknown URI gets a new empty item that is not stored, so changing its fields does not
        // change the map and hasItem stays false.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * A folder of this app's in the shared Ringtones directory
     */
    @Override
    public String getCacheDirectory() {
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        return new File(ringtones, "computergamesringtones").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String cacheId, int progress) {
        itemFor(cacheId).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String cacheId, int progress, CacheItem.Status status) {
        // Progress is set before the status, so a listener told of the new status already finds
        // the new progress in the item.
        setProgress(cacheId, progress);
        setStatus(cacheId, status);
    }

    @Override
    public void setStatus(String cacheId, CacheItem.Status status) {
        CacheItem item = itemFor(cacheId);
        // Setting the status an item already has reports nothing, so QUEUED set twice reaches the
        // listener once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(cacheId, status);
            }
        }
    }

    @Override
    public void setTargetPath(String cacheId, String path) {
        itemFor(cacheId).targetPath = path;
    }

    @Override
    public void setDownloaded(String cacheId, boolean downloaded) {
        itemFor(cacheId).downloaded = downloaded;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).targetPath;
    }

    /**
     * The file name in the URI's last path segment, or an empty string when it has none
     */
    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String makePath(String fromUri) {
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.targetPath);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
