/*
 * Turns a cache map held in memory into its app-private file on an IntentService worker thread,
 * then reports how that went. Every start first raises the foreground notification on the main
 * thread. The queued intent is then handled in the background: the map is looked up by name,
 * written through writeCacheMap and the outcome becomes the suffix of a local broadcast's action.
 * The cancelled flag connects onDestroy on the main thread to the worker thread. AudioCacheUpdater
 * reuses writeCacheMap and startInForeground with its own notification id.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService}, started in the foreground, that writes the map registered under
 * extra.FILENAME with {@link AudioCacheService#putCacheMap} to that app-private file and
 * broadcasts SAVED, CANCELLED or ERROR with the filename. It does not need AudioCacheService to be
 * running.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile; it is
     * checked only before writing starts, so a write already in progress still runs to the end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is in the foreground
        // for each request it receives.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
        // Only the registered map is used and no file is read, so a name that was never
        // registered, or a null name, gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                writeCacheMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result, e.g. BROADCAST_PREFIX + "SAVED"; receivers
        // match on the suffix and read which file from the FILENAME extra.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the app-private file in the format of {@link AudioCacheMap#write}.
     */
    static void writeCacheMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole map
        // again rather than adding to it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing in finally flushes the buffered bytes into the file and releases the stream
            // even when write throws; that IOException still reaches the caller.
            out.close();
        }
    }

    /**
     * Puts the service in the foreground with a quiet notification on the "audio_cache" channel,
     * creating the channel if it does not exist yet.
     */
    static void startInForeground(Service service, int id) {
        // Notification channels exist only from API 26 (O), so older devices skip straight to the
        // builder, which ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is looked up first so the services that share it create it only once.
            if (notificationManager.getNotificationChannel("audio_cache") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The same notification serves both services; only the id tells them apart (1 here, 2 for
        // AudioCacheUpdater).
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build());
    }
}
