/*
 * Holds one cache file's records in insertion order and turns them to and from a binary stream.
 * Records are made on first write through item, so setters accept any key, while getItem returns
 * CacheItem.empty() for an unknown key and adds nothing. createFileName picks download file names
 * unique across records ignoring case, and paths join them to the static directory. merge folds
 * another map into this one and deletes files it leaves behind, after the locks are released.
 */
package com.evrarex.st;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by URL. The cached files of all maps are kept in one
 * directory, set by init. The map is changed on the main thread and written by AudioCacheSaver on
 * a worker thread, so its methods are synchronized.
 */
public class AudioCacheMap {

    /**
     * Gets the key, the full path and File.delete's result for each file merge removes.
     */
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One instance shared by every user, with no callbacks; whatever is set on it is seen
     * everywhere.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Shared by every map and empty until init runs, so paths made before then do not point into
     * the cache directory.
     */
    private static String directory = "";

    /**
     * Null means nobody is told.
     */
    AudioCacheListener.StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    /**
     * LinkedHashMap keeps first-insertion order, so write saves records in that order and read
     * into a fresh map restores it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the cache directory: "audio_cache" in the app's external files, or in its private files
     * while shared storage is not available.
     */
    static void init(Context context) {
        final File base = context.getExternalFilesDir(null);
        directory = new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Adds a record for an unknown key and keeps it; callers hold this map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).hasCustomFile = cached;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called after the lock is released, so the callback may call back into this map without
        // holding its monitor.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).customFileName = fileName;
    }

    /**
     * Returns the stored record itself, so callers see later changes to it.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).hasCustomFile;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The path of the item's file, or "" when it has no file name.
     */
    synchronized String getPath(String key) {
        final String fileName = getItem(key).customFileName;
        // Null and empty names both mean no file; for example, "song.mp3" gives the directory's
        // path plus "/song.mp3".
        return fileName != null && fileName.length() > 0 ? getFilePath(fileName) : "";
    }

    String getFilePath(String fileName) {
        return new File(directory, fileName).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The last segment of the URL's path, with every character other than letters, digits, '.',
     * '_' and '-' replaced by '_'. A name another URL uses gets "_2", "_3"... before its
     * extension.
     */
    synchronized String createFileName(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in '/' gives "audio", and ".mp3" gives "audio.mp3", so no name is empty or
        // starts with a dot.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        final int dot = name.lastIndexOf('.');
        // Split at the last dot: "a.tar.gz" gives base "a.tar" and extension ".gz", so its second
        // name is "a.tar_2.gz".
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // The URL's own record is skipped, so asking again for the same URL returns the name it
        // already holds.
        for (int n = 2; isUsedByOther(fileName, url); n++) {
            fileName = base + "_" + n + extension;
        }
        return fileName;
    }

    private boolean isUsedByOther(String fileName, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Compared ignoring case, so two names differing only in case count as one; a record
            // with a null name never matches.
            if (!entry.getKey().equals(url) && fileName.equalsIgnoreCase(entry.getValue().customFileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the records of other into this map; other's record replaces this one's, except that
     * a cached record is not replaced by one without a file. When both have a file under different
     * names, this map's file is deleted and the deletion reported to deleteCallback.
     */
    void merge(AudioCacheMap other) {
        // Holds pairs, key then path, so the deletes and callbacks run after both locks are
        // released.
        final ArrayList<String> deleted = new ArrayList<String>();
        synchronized (this) {
            // Both locks are held, so neither map changes while records move.
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    final CacheItem mine = items.get(entry.getKey());
                    final CacheItem theirs = entry.getValue();
                    // No record here, or one without a file: theirs replaces it. Ours cached and
                    // theirs not: ours stays. Both cached under different names: our file is
                    // deleted and theirs replaces it. Same name, or our name null: theirs replaces
                    // it and no file is deleted.
                    if (mine != null && mine.hasCustomFile) {
                        if (!theirs.hasCustomFile) {
                            continue;
                        }
                        if (mine.customFileName != null && !mine.customFileName.equals(theirs.customFileName)) {
                            deleted.add(entry.getKey());
                            deleted.add(getFilePath(mine.customFileName));
                        }
                    }
                    // The record object itself is stored, so it stays shared with other.
                    items.put(entry.getKey(), theirs);
                }
            }
        }
        for (int i = 0; i < deleted.size(); i += 2) {
            // File.delete gives false for a missing file or one it cannot delete; the record was
            // replaced either way.
            final boolean success = new File(deleted.get(i + 1)).delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(deleted.get(i), deleted.get(i + 1), success);
            }
        }
    }

    /**
     * Format: an int count, then per record the key, the status name, an int progress, a boolean
     * file flag and the file name, "" for none. writeUTF throws UTFDataFormatException for a
     * string over 65535 encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.hasCustomFile);
            out.writeUTF(item.customFileName != null ? item.customFileName : "");
        }
    }

    /**
     * Reads what write wrote. A damaged stream throws IOException or IllegalArgumentException.
     */
    synchronized void read(DataInputStream in) throws IOException {
        // Records override existing ones with the same key; into a fresh map this reproduces what
        // write wrote, except that a null file name comes back as "".
        final int count = in.readInt();
        // Only a negative count is caught here; a too-large count reads on until EOFException.
        if (count < 0) {
            throw new IOException("bad record count " + count);
        }
        for (int i = 0; i < count; i++) {
            final CacheItem item = item(in.readUTF());
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.hasCustomFile = in.readBoolean();
            item.customFileName = in.readUTF();
        }
    }
}
