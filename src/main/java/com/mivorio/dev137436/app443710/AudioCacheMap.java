/*
 * Holds per-uri CacheItems in insertion order and writes them in two forms with one field order: a
 * Parcel for intents and a DataOutputStream file for the saver and loader services. Every query
 * falls back to a neutral value for an unknown uri, while every setter first creates the item
 * through obtain, so writing to a uri always adds it. setStatus is the only setter that calls the
 * listener, and it does so while holding the map's lock. allocatePath picks a unique file name but
 * leaves storing it to setPath.
 */
package com.mivorio.dev137436.app443710;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app443710.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by uri, in the order they were added. The methods are synchronized because
 * the screens' cache tasks call them from a worker thread while the service's receivers call them
 * on the main thread. The status listener is not part of the parcel or the file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * An empty map that never gets a status listener. AudioCacheService replaces it with a fresh
     * map before use.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order uris were first added, and both written forms keep that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Must read the fields in the order writeToParcel writes them.
     */
    private AudioCacheMap(Parcel in) {
        // The count comes first, then five fields per item; reading them in any other order would
        // shift every later field.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            // valueOf throws IllegalArgumentException for a name CacheState lacks; here it is not
            // turned into IOException as readFrom does.
            item.state = CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            items.put(uri, item);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The lock is held for the whole write, so a setter on another thread can't change the
        // size between the count and the entries.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            // A boolean goes as int 1 or 0; the parcel constructor treats any non-zero value as
            // true.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    /**
     * Writes the items for AudioCacheSaver, field by field as in the parcel.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF writes modified UTF-8 behind a two-byte length, so each string is limited
            // to 65535 encoded bytes and throws UTFDataFormatException beyond that.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads what writeTo wrote, for AudioCacheLoader. A short or damaged file throws IOException.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // readFrom fills a fresh map that no other thread can reach yet, so it needs no lock.
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            try {
                // An unknown state name becomes IOException, so AudioCacheLoader's IOException
                // handler reports ERROR rather than the worker thread failing.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Adds an empty item for a uri that is not in the map yet.
     */
    private CacheItem obtain(String uri) {
        // obtain is called only from synchronized methods and relies on the caller holding the
        // lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.getInstance() instead of null, and nothing is added to the
        // map.
        return item != null ? item : CacheItem.getInstance();
    }

    /**
     * The app's cache directory on external storage (what Context.getExternalCacheDir() gives),
     * sub-folder "audio". CacheSettings.isCacheAvailable() tells whether it can be written.
     */
    @Override
    public String getCachePath() {
        // The path is built from the external storage root rather than from a Context, so it is
        // computed even while storage is unmounted.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app443710/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(String uri) {
        String path = getFilePath(uri);
        // Example: the path /x/track.mp3 gives /x/track.mp3.tmp, and an empty path gives an empty
        // string.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public synchronized String allocatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The uri's current path is exempt from the exists check, so allocating again for the same
        // uri can return its existing file.
        String own = getFilePath(uri);
        File dir = new File(getCachePath());
        File file = new File(dir, name);
        // Example: a second uri ending in /track.mp3 gets 1_track.mp3.
        for (int n = 1; isTaken(uri, file.getAbsolutePath()) || (file.exists() && !file.getAbsolutePath().equals(own)); n++) {
            file = new File(dir, n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own entry is skipped, so its current path never counts as taken by itself.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public synchronized void setItemProgress(String uri, int progress, CacheState status) {
        obtain(uri).progress = progress;
        // Progress is set before setStatus calls the listener, so a listener that reads the item
        // sees the new progress.
        setStatus(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // Null is stored as empty, so getFilePath and getTempPath's length check get a string from
        // here.
        obtain(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        obtain(uri).state = status;
        // The listener runs on the setter's thread, which may be a worker thread, with the map's
        // lock held.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }
}
