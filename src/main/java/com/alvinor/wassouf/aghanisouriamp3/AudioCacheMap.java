package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: CacheItems keyed by their download URI, with the files in one directory on
 * external storage. Safe to share with the saver, loader and updater threads. write and read are
 * the cache file format (see write).
 */
public class AudioCacheMap {
    /**
     * One shared instance: anything set on it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * read rejects any other number, so a change to the layout in write needs a new version.
     */
    private static final int FORMAT_VERSION = 1;

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap accepts no null keys or values, which is why hasEntry and getItem check
     * key for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // Entries are copied so the two maps never share a CacheItem.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem source = entry.getValue();
            CacheItem copy = new CacheItem();
            copy.cached = source.cached;
            copy.filename = source.filename;
            copy.status = source.status;
            copy.progress = source.progress;
            // When both maps have the key, this map's entry is kept.
            items.putIfAbsent(entry.getKey(), copy);
        }
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry of key, or an empty item (not added) when there is none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Changes to the returned fallback are lost; only the setters create entries.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The full path of the entry's file, or "" when the entry or its file name is missing.
     */
    public String getPath(String key) {
        String filename = getItem(key).filename;
        // For example, filename "song_1a2b.mp3" gives "<external
        // storage>/Android/data/com.alvinor.wassouf.aghanisouriamp3/cache/audio/song_1a2b.mp3".
        return filename != null && filename.length() > 0 ? getDirectory() + "/" + filename : "";
    }

    /**
     * The app's cache folder on external storage; it needs no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alvinor.wassouf.aghanisouriamp3/cache/audio").getPath();
    }

    /**
     * A safe file name for key: its last path segment (letters, digits, '.', '-', '_' kept, at
     * most 40 characters) and the key's hash, with the segment's extension, e.g.
     * "song_1a2b3c4d.mp3".
     */
    public String createFilename(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the name, e.g. ".mp3" stays the name and gets no
        // extension.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // The 40-character cap applies to the name without its extension; the extension is not
        // shortened.
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        // An empty segment (a key ending in '/') yields only the hex hash plus any extension.
        return (name.length() > 0 ? name + "_" : "") + Integer.toHexString(key.hashCode()) + extension;
    }

    public void setFilename(String key, String filename) {
        getOrCreateItem(key).filename = filename;
    }

    public void setCached(String key, boolean cached) {
        getOrCreateItem(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        getOrCreateItem(key).progress = progress;
    }

    /**
     * Sets the status and tells the status listener when it changed.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreateItem(key);
        // Setting the same status again changes nothing and does not call the listener.
        if (item.status != status) {
            item.status = status;
            // The listener is read once, so if another thread clears it between the check and the
            // call, no null is called.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * If two threads race here, putIfAbsent keeps the first item and both get that item back from
     * the second get.
     */
    private CacheItem getOrCreateItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.putIfAbsent(key, new CacheItem());
            item = items.get(key);
        }
        return item;
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void save(Context context, String filename) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the app's private file of that name into the map; a missing file throws
     * FileNotFoundException.
     */
    public void load(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException from here, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries: int version (1), int count, then per entry UTF key, boolean cached,
     * UTF filename ("" for none), UTF status name, int progress. The stream is flushed, not closed.
     */
    public void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // A snapshot keeps the written count equal to the number of entries written while other
        // threads add entries.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string above 65535 encoded bytes, so an
            // overlong key fails the whole write.
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            // A null filename is written as "", so it reads back as "" rather than null. getPath
            // treats both as "no file".
            out.writeUTF(item.filename != null ? item.filename : "");
            // Statuses are stored by enum name; renaming a constant makes older files fail in
            // read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the entries written by write to this map. The stream is not closed.
     */
    public void read(InputStream stream) throws IOException {
        // The buffer may read past the last entry, so the underlying stream is not usable for
        // further reads.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.cached = in.readBoolean();
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Entries read before the bad one stay in the map.
                throw new IOException("Unknown cache status", e);
            }
            item.progress = in.readInt();
            // put lets the file's entry replace an existing one, unlike merge, which keeps the
            // existing entry.
            items.put(key, item);
        }
    }

    /**
     * The owner's handler of cached-file deletions; the map carries it with the status listener,
     * and AudioCacheService attaches and detaches both.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }
}
