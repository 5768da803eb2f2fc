package com.bravenix.anak.sekolahminggu2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The URI to cache item map. It travels in AUDIO_CACHE extras and is saved to disk as a Parcel.
public class AudioCacheMap implements CacheStore, Parcelable {

    // Stands for no cache: AudioCacheService makes a new map in its place.
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    // The item of the URI, made when absent.
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    // The map gets no Context: Android points java.io.tmpdir at the app's cache directory.
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    // Where FileDownloader writes the file until it is whole.
    @Override
    public String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String generatePath(String fromUri) {
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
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
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
