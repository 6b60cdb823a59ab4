/*
 * Loads a saved audio cache map on the service's worker thread and reports the outcome by local
 * broadcast. The handler reads the file through readCacheMap, registers the map with
 * AudioCacheService unless onDestroy ran meanwhile, and then broadcasts the result with the start
 * extras.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the audio cache file named by extra.FILENAME from app-private
 * storage, registers the map with {@link AudioCacheService#putCacheMap} and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy runs on the main thread while the handler runs on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = readCacheMap(this, filename);
            // Checked only once reading is done, so a cancelled load is discarded and never
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // registered before LOADED goes out, since the receiver looks the map up by name
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass; openFileInput throws it when the file
            // does not exist.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // echoes FILENAME and MERGE_AND_DELETE
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a cache file written by {@link AudioCacheSaver#writeCacheMap} into a new map.
     */
    static AudioCacheMap readCacheMap(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Built without a delete callback, so files that merge deletes on this map's behalf go
            // unreported.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            // Runs in finally so the file is closed even when read rejects the version or a
            // status.
            in.close();
        }
    }
}
