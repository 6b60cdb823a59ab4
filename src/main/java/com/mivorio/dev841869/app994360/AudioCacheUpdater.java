/*
 * Records a finished download in a cache file that may not be the one in memory. On a worker
 * thread it finds the named map (the registered map first, otherwise the map read from the file,
 * otherwise a new empty map), marks the key as downloaded under the bare file name and writes the
 * whole map back through AudioCacheSaver.writeCacheMap. The foreground setup and the cancelled
 * flag behave as in AudioCacheSaver. The result broadcast carries every extra of the request, so
 * the receiver can act on the key again.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService}, started in the foreground, that records a finished download in a cache
 * file other than the current one: the key (extra.KEY) of the map for extra.AUDIO_CACHE_FILENAME
 * (the registered one, else read from the file) is marked downloaded to the file at extra.PATH,
 * and the file is saved. It broadcasts SAVED, CANCELLED or ERROR with all the extras it was
 * started with.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_PREFIX = "com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.PATH");
        String result;
        try {
            // The registered map comes first because it is the live copy, so edits made in memory
            // are kept rather than replaced by an older state read from the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheMap(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts as an empty map, so the first
                    // download for that file creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after loading and before any change, so a cancelled request leaves both the
            // map and the file unchanged.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the last path segment is stored, e.g. "/x/audio_cache/ep1.mp3" gives
                // "ep1.mp3", which matches CacheItem's bare name inside the cache directory.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The map is also written when it came from the registry, so the file agrees with
                // memory.
                AudioCacheSaver.writeCacheMap(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among the rest
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
