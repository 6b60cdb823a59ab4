/*
 * Keeps each tracked key's CacheItem in a HashMap guarded by the map's own monitor. Setters create
 * the entry on demand through getOrCreate and change one field under the lock. After releasing the
 * lock they report the entry's status to statusListener. merge folds in another map,
 * generateFilename picks local file names that do not clash, and write and read give the versioned
 * binary form used for the cache file. File paths resolve against the cache directory from
 * CacheSettings at each call.
 */
package com.mivorio.dev841869.app994360;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a synchronized map from a track's url (the key) to its {@link CacheItem}. The
 * cached files live in the directory given by {@link CacheSettings}. Every change to an entry is
 * reported to the statusListener, so the owner knows the map needs saving. The map is written to
 * and read from a cache file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * Told of a cached file the map itself deleted.
     */
    public interface DeleteCallback {
        /**
         * deleted is the success value FileDeleter passes back, so false means the file was not
         * removed.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Shared instance built with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version written at the start of a cache file. */
    private static final int FORMAT_VERSION = 1;

    /**
     * Guarded by this: every read or write of it happens inside a synchronized method or block,
     * including the private helpers, which are only called from one.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * merge's delete listener reads this field once into a local before calling it, so a
     * concurrent change to null between the check and the call cannot throw.
     */
    DeleteCallback deleteCallback;
    /**
     * Not set by the constructor; while it is null, changes are not reported.
     */
    AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies other's entries into this map; other's entry wins, except that an entry whose file
     * is downloaded is not replaced by one whose file is not. A downloaded file of this map that
     * the copied entry no longer names is deleted and reported to the deleteCallback.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // other's entries are copied under other's lock, which is released before this lock is
        // taken, so the two monitors are never held together and two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final String key = entry.getKey();
                CacheItem item = entry.getValue();
                CacheItem old = items.get(key);
                // Example: old is downloaded as a.mp3. If the incoming entry is downloaded as
                // b.mp3, a.mp3 is deleted and the incoming entry is kept. If the incoming entry is
                // not downloaded, old is kept. When old is absent or not downloaded, the incoming
                // entry always wins.
                if (old != null && old.downloaded) {
                    if (!item.downloaded) {
                        continue;
                    }
                    if (!old.localFileName.equals(item.localFileName)) {
                        // The path is taken from old's name now, because old is replaced in the
                        // map below; key and path are final so the listener can capture them.
                        final String path = getFile(old.localFileName).getAbsolutePath();
                        new FileDeleter(new FileDeleter.FileDeleteListener() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                DeleteCallback callback = deleteCallback;
                                if (callback != null) {
                                    callback.onDelete(key, path, success);
                                }
                            }
                        }).execute(path);
                    }
                }
                items.put(key, item);
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // True only for a tracked key whose file is marked downloaded; status is not consulted.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The absolute path of the key's file in the cache directory. A key that is not tracked but
     * is a bare file name gives the path of that file in the cache directory. Otherwise "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An untracked key stands in as the file name itself.
        String fileName = item != null ? item.localFileName : key;
        // Examples: untracked "song.mp3" gives the cache directory plus song.mp3, while untracked
        // "a/b.mp3" contains a separator and gives "". A tracked entry with a null or empty name
        // also gives "". A tracked entry's name is used even if it contains separators.
        if (fileName == null || fileName.length() == 0 || (item == null && (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0))) {
            return "";
        }
        return getFile(fileName).getAbsolutePath();
    }

    public String getDirectory() {
        // The directory is read on each call, so a changed cache directory takes effect without
        // rebuilding the map.
        File directory = CacheSettings.getCacheDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    private static File getFile(String fileName) {
        return new File(CacheSettings.getCacheDirectory(), fileName);
    }

    /**
     * A local file name for the uri: its last path segment, with characters other than letters,
     * digits, '.', '-' and '_' replaced, prefixed with a number while another key uses the name.
     */
    public synchronized String generateFilename(String fromUri) {
        String name = fromUri;
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        // The name ends at '#', or at a '?' that comes before it; a '?' inside the fragment is
        // ignored.
        if (fragment >= 0) end = fragment;
        if (query >= 0 && query < end) end = query;
        // Example: "dir/My Song.mp3?x=1" ends at '?', and the segment after the last '/' is "My
        // Song.mp3", which becomes "My_Song.mp3". With no '/', the search returns -1 and the
        // segment starts at 0.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty segment, as for a uri ending in '/' or starting with '?', becomes "audio".
        if (name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        // Example: if another key already uses "a.mp3", then "1_a.mp3" is tried, then "2_a.mp3",
        // until no other key uses the name. The entry keyed by fromUri itself is skipped, so
        // asking again for the same key keeps its current name.
        for (int n = 1; isFileNameUsed(fileName, fromUri); n++) {
            fileName = n + "_" + name;
        }
        return fileName;
    }

    /**
     * Linear scan over all entries; the caller must hold the lock.
     */
    private boolean isFileNameUsed(String fileName, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && fileName.equals(entry.getValue().localFileName)) {
                return true;
            }
        }
        return false;
    }

    public void setFilename(String key, String fileName) {
        CacheItem.Status status;
        synchronized (this) {
            // Creates the entry for an untracked key, so any setter starts tracking the key.
            CacheItem item = getOrCreate(key);
            item.localFileName = fileName;
            status = item.status;
        }
        // Notified outside the lock so that the listener never runs while the map is locked.
        notifyChanged(key, status);
    }

    /**
     * NONE for a key that is not tracked.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Reports the status just set; the other setters report the entry's existing status.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            getOrCreate(key).status = status;
        }
        notifyChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.progress = progress;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setPlaybackPosition(String key, long position) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.playbackPosition = position;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * The key's entry, or an empty item for a key that is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A tracked key returns the live entry rather than a copy, so its fields can change later
        // under other threads.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.Status status) {
        // Read once so that a concurrent change to null between the check and the call cannot
        // throw.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Writes the cache file: int format version, int entry count, then per entry the key (UTF),
     * the local file name (UTF), the downloaded flag (boolean), the status name (UTF), the
     * progress (int) and the playback position (long).
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        // Entries are written in HashMap iteration order; read does not depend on that order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null name is written as "", so it reads back as "" rather than null; getPath
            // treats both as having no file.
            out.writeUTF(item.localFileName != null ? item.localFileName : "");
            out.writeBoolean(item.downloaded);
            // Stored by enum name, so renaming a Status constant makes files written earlier fail
            // in read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeLong(item.playbackPosition);
        }
    }

    /**
     * Reads the entries of a cache file written by {@link #write} into this map.
     */
    synchronized void read(DataInputStream in) throws IOException {
        // Any other version is rejected before any entry is read, which leaves the map unchanged.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache file format");
        }
        // A count of zero or below reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.localFileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown status name becomes an IOException so that callers see one failure
                // type; entries read before it stay in the map.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown audio cache status", e);
            }
            item.progress = in.readInt();
            item.playbackPosition = in.readLong();
            // A key repeated in the file keeps its last entry, and entries already present under
            // other keys are left in place.
            items.put(key, item);
        }
    }
}
