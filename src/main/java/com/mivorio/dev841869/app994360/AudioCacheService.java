/*
 * Keeps the map of cached audio items in memory, keyed by source URI. It hands downloads to
 * FileDownloader and writes and reads the map through AudioCacheSaver and AudioCacheLoader,
 * talking to all three only through local broadcasts that the four inner receivers turn back into
 * map updates. The map in use lives in cacheMap and belongs to the cache file named by
 * currentFilename. The static cacheMaps registry is how maps move between this service and the
 * saver and loader: startSaver registers the map before starting the saver, and applyCache looks
 * maps up there once a load is reported. Each queued download raises a foreground notification and
 * bumps activeDownloads. Each finished, cancelled or failed download lowers it, and at zero the
 * map is saved if changed and the notification is dropped.
 */
package com.mivorio.dev841869.app994360;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of maps keyed by cache file name, shared by every instance because it is static. It
     * stays null until the first putCacheMap, so getCacheMap returns null for every name before
     * that.
     */
    private static Map<String,AudioCacheMap>cacheMaps=null;

    /**
     * The map all public accessors work on. It is null after onDestroy, which is why each delegate
     * below checks it before use.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file the current map belongs to. Empty means no file has been chosen yet;
     * setCurrentCache then merges instead of saving, and an empty name also turns off the
     * SAVE_CACHE and LOAD_CACHE fallbacks.
     */
    private String currentFilename = "";
    /**
     * Name passed to the save now running. startSaver refuses a second save of the same name while
     * it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared with lastSaveTime by isSaveNeeded. For example, a status change stamped 1500 after
     * a save confirmed at 1200 means a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file the loader is reading. It is used to drop duplicate startLoader calls and
     * to match CANCELLED, FILE_NOT_FOUND and ERROR results from the loader.
     */
    private String loadingFilename;
    /**
     * Name waiting to be loaded; each saver result starts its loader once the save in flight
     * finishes, and startLoader clears it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Number of downloads holding the foreground notification. It is raised once per download
     * queueDownload starts, lowered by the result receivers, clamped at zero, and at zero the
     * notification is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet settled. It is created lazily and set back to null
     * whenever its last entry is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Optional in-process listener; statusCallback calls it after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. It turns the map's own delete results
     * into a DELETED broadcast or an ERROR broadcast with the path in the message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Set as statusListener on every map the service uses. Each status change stamps
     * lastChangeTime so the next saveIfChanged writes the map, and then announces the change by
     * broadcast.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // count status changes as changes that need to be saved
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.mivorio.dev841869.app994360.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev841869.app994360.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // also broadcast to local listeners
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first because statusCallback, every broadcast helper and every receiver
        // registration below go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create notificationChannel if necessary as this requires API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the audio cache notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel id "audio_cache" must match the id getNotificationBuilder passes to
            // NotificationCompat.Builder, or download notifications have no channel on API 26 and
            // later.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY sentinel is replaced the same way as null, so status changes and downloads
        // always have a real map with the delete callback attached.
        if (cacheMap==null||cacheMap==AudioCacheMap.EMPTY){
            cacheMap=new AudioCacheMap(deleteCallback);
        }
        // Attached even to a map that already existed, so status changes from it reach
        // lastChangeTime and the broadcasts.
        cacheMap.statusListener=statusCallback;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so setup and teardown stay paired one to one.
        if (downloaderReceiver==null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev841869.app994360.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev841869.app994360.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev841869.app994360.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver for any name is not
                // blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first startLoader for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients in the same process this instance wrapped in a LocalBinder, so they
        // can call the controller methods directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // return true so that onRebind is called when a client binds again
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Every path returns START_NOT_STICKY, so the platform does not restart the service with a
        // null intent after killing it. Only explicitly started intents, each with an action,
        // reach this line.
        final String action = intent.getAction();
        // START only brings the service up; onCreate has already done all setup.
        if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty,
            // saveCache passes an empty name and startSaver ignores it.
            if ((filename==null||filename.length()==0)&&currentFilename!=null&&currentFilename.length()>0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change has been
            // stamped since the last confirmed SAVED.
            if (intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.ONLY_IF_CHANGED", false)) {
                if (isSaveNeeded()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
            if ((filename==null||filename.length()==0)&&currentFilename!=null&&currentFilename.length()>0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT");
            // The boolean result of queueDownload is dropped here; callers of this action learn
            // the outcome only from the later broadcasts.
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev841869.app994360.AudioCache.action.DELETE")) {
            // A URI that is not cached, or storage that is unavailable, makes deleteDownload
            // return false with no broadcast.
            deleteDownload(intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves under the current file name. It is used from onDestroy and whenever the last active
     * download settles.
     */
    private void saveIfChanged () {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Publishes the map in the static registry before starting the saver, because the saver intent
     * carries only the file name. Example: while "a" is saving, a second call for "a" is dropped;
     * a call for "b" starts and replaces savingFilename, so the later SAVED for "a" no longer
     * matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap aCacheMap) {
        if (filename!=null&&filename.length()>0&&aCacheMap!=null&&!filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename,aCacheMap);
            saverIntent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
            savingFilename = filename;
            // On API 26 and later this starts the saver as a foreground service, which the
            // platform requires to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this,saverIntent);
        }
    }

    /**
     * Empty names and a name already loading are ignored. The loader reports back through
     * AudioCacheLoaderReceiver, keyed by the same FILENAME extra.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Loading the queued name directly makes the queued entry redundant, so it is cleared
            // and the saver receivers do not load it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Passing a null map removes the entry for that name, and an empty name is ignored. The
     * registry is a ConcurrentHashMap because the saver and loader services also reach these
     * static methods.
     */
    public static void putCacheMap(String filename, AudioCacheMap aCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (aCacheMap != null) {
                    cacheMaps.put(filename, aCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename!=null&&filename.length()>0) {
            if (cacheMaps != null) {
                cacheMap=cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Asks the loader to read another cache file in merge mode. The LOADED result, with
     * MERGE_AND_DELETE set, folds that file into the current map and deletes the file. Files
     * already flagged as not found in the "AudioCacheService" preferences are skipped, and so is
     * the current file.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length()>0) {
            boolean notFound = false;
            if (filename.length()>0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences!=null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound&&!filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev841869.app994360.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh map is installed and registered right away and
     * the loader is started. When LOADED for that name arrives, applyCache runs again with merge
     * on and takes whatever map the registry then holds, merging the map in use into it when the
     * two differ. With a registered map, its callbacks are reattached, it is optionally merged
     * with the current map, and it becomes current.
     */
    private void applyCache(String filename, boolean merge) {
        // get the cache map for this filename
        AudioCacheMap aCacheMap = getCacheMap(filename);
        if (aCacheMap==null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener=statusCallback;
            putCacheMap(filename,cacheMap);
            startLoader(filename);
        } else {
            aCacheMap.deleteCallback=deleteCallback;
            aCacheMap.statusListener=statusCallback;
            if (merge) {
                if (cacheMap!=null&&aCacheMap!=cacheMap) {
                    aCacheMap.merge(cacheMap);
                }
            }
            cacheMap = aCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Example: from "a" to "b", the "a" map is registered and saved, then "b" is applied without
     * merging. From no name to "b", items tracked before any file was chosen are merged into "b".
     * With no current map at all, "b" is applied without merging. Passing the current name does
     * nothing.
     */
    public final void setCurrentCache(String filename) {
        // validate the passed filename before setting it to current
        if (filename.length()>0) {
            if (cacheMap!=null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename!=null&&currentFilename.length()>0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    applyCache(filename, true);
                    return;
                }
            }
            applyCache(filename, false);
        }
    }

    /**
     * The change side is stamped by statusCallback and by merges; the save side is stamped only
     * when the saver confirms SAVED for the name in savingFilename.
     */
    private boolean isSaveNeeded() {
        return (lastChangeTime>lastSaveTime);
    }

    /**
     * ArraySet drops duplicates, so the repeat add from the DOWNLOADING receiver costs nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads==null) {
            pendingDownloads=new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(final String fromUri) {
        return pendingDownloads!=null&&fromUri!=null&&pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: the in-cache shortcut is kept, there is no autoplay, and the same
     * true/false result as queueDownload is returned.
     */
    public final boolean download(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. PROGRESS updates change this same builder, so its content text and
     * progress bar persist until queueDownload resets the text to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already pending, if it is already cached with its file on disk,
     * or if a download was started. Returns false with no map, an empty URI, or unavailable
     * storage. When the cached entry's file has gone, the code falls through to a fresh download.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;
        if (isPendingDownload(fromUri)) {
            ok=true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // overwrite only bypasses this in-cache shortcut; the downloader itself is always
                // told OVERWRITE false below.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if ((new File(path)).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev841869.app994360.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        // A cancelled PendingIntent throws CanceledException, which is swallowed,
                        // so that item simply does not autoplay.
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
                if (CacheSettings.isStorageAvailable()) {

                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // ensure that cache directory exists
                    File file = new File(cacheMap.getDirectory());
                    // mkdirs returns false if the directory already exists; its result is not
                    // needed because failures surface from the downloader.
                    file.mkdirs();

                    // generate a filename for local copy in cache directory
                    String filepath = cacheMap.generateFilename(fromUri);
                    cacheMap.setFilename(fromUri, filepath);

                    // call file downloader service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.TO_PATH", cacheMap.getPath(fromUri));
                    // The downloader is asked for audio through the Accept header and is also
                    // given text/html as an unacceptable MIME type.
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.ACCEPT_HEADER", "audio/*");
                    // notify that item is autoplay
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file active now. FileDownloaderReceiver
                    // compares the tag with currentFilename, so a download that finishes after a
                    // switch to another cache goes through AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.OVERWRITE", false);
                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev841869.app994360.extra.UNACCEPTABLE_MIME_TYPES", types);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter rises before startForeground, and each result receiver lowers it
                    // again only for a URI that is current or still pending.
                    activeDownloads++;
                    // Uses the same id as the PROGRESS updates, so the progress bar replaces this
                    // notification in place instead of adding another.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Added only after the downloader has been started; isPendingDownload makes a
                    // repeat request for the same URI return true without starting a second
                    // download.
                    addPendingDownload(fromUri);
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a CANCELLED
     * broadcast, which sets the status and releases the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap!=null&&fromUri!=null&&fromUri.length()>0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev841869.app994360.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev841869.app994360.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev841869.app994360.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached entry, even if the path is empty or the background delete fails
     * later. If the file exists, FileDeleter removes it off the calling thread and its listener
     * updates the map and broadcasts. If the file is already gone, the map is reset directly with
     * no broadcast.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (cacheMap!=null&&fromUri!=null&&fromUri.length()>0&&CacheSettings.isStorageAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path!=null&&path.length()>0) {
                    if ((new File(path)).exists()) {
                        new FileDeleter(new FileDeleter.FileDeleteListener() {
                            @Override
                            public final void onFileDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, CacheItem.empty() is returned, so callers get an item rather than null.
     */
    public final CacheItem getCacheItem(final String filename) {
        if (cacheMap!=null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * Like the delegates that follow, this one forwards to the current map and falls back to
     * false, nothing or an empty string once onDestroy has cleared it.
     */
    public final boolean isTracked(String filename) {
        if (cacheMap!=null) {
            return cacheMap.contains(filename);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap!=null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final void setDownloaded(String filename, boolean downloaded) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(filename, downloaded);
        }
    }

    public final void setProgress(String filename, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public final void setPlaybackPosition(String url, long position) {
        if (cacheMap!=null) {
            cacheMap.setPlaybackPosition(url, position);
        }
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getFilePath(String filename) {
        if (cacheMap!=null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    /**
     * Receivers are unregistered before the final save. savingFilename is reset to empty first, so
     * startSaver is not blocked by a save already in flight under the same name. The saver's SAVED
     * reply reaches no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        // remove the service broadcast receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // remove the service broadcast receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Callbacks are detached so a map still held in the static registry no longer calls into
        // the destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusListener=null;
            cacheMap.deleteCallback=null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * All broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process receive them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no message, so receivers cannot tell which file or item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev841869.app994360.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag is persisted in private preferences so mergeAndDelete never asks the loader for
     * this file again. apply writes it asynchronously, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // this is the receiver for messages received from FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * isCurrent is worked out once per broadcast. A result is applied only when it is tagged
         * with the current cache file or its URI is in the current map; results for other caches
         * are handled only by the updater hand-off.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even if queueDownload already did, so the release
                    // checks below treat it as in flight.
                    addPendingDownload(fromUri);
                    Intent dlIntent = new Intent();
                    dlIntent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADING");
                    dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dlIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", fromUri);
                    dlIntent.putExtra("com.mivorio.dev841869.app994360.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(dlIntent);
                }
            }

            if ("com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Another cache file's download autoplays once its updater has saved it.
                        if (isCurrent && intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the pending entry is removed, because removing it
                        // first would make isPendingDownload return false and the foreground count
                        // would never drop.
                        boolean releaseForeground = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseForeground) {
                            activeDownloads--;
                            // Clamped so a stray extra result cannot push the count below zero.
                            // When the last download settles, changes are saved and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already updated the current map. Every
                    // downloader extra, including autoplay, is passed on, plus the cache file
                    // name, key and path, so AudioCacheUpdater can mark the item downloaded in
                    // that other file.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev841869.app994360.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev841869.app994360.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev841869.app994360.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev841869.app994360.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev841869.app994360.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.TO_PATH");
                    String displayPath = "";
                    if (toPath != null) {
                        // Shows only the last path segment, for example "/cache/track.mp3" becomes
                        // "track.mp3". Backslashes are tried only when there is no slash, and a
                        // path with neither separator is shown whole.
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            displayPath = toPath.substring(idx + 1);
                        } else {
                            displayPath = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev841869.app994360.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the URI; without one, only the
                    // generic ERROR with an empty FILE is sent.
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(fromUri, msg);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        /**
         * Acts only when the reported name matches savingFilename, so results from a save that has
         * since been replaced are ignored. Each of the three outcomes clears savingFilename and
         * then starts any queued load, so loads wait behind the save in flight.
         */
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFilename)) {
                    // Only a confirmed save stamps lastSaveTime. A cancelled or failed save leaves
                    // isSaveNeeded true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev841869.app994360.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename="";
                    if (queuedFilename!=null&&queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename="";
                    if (queuedFilename!=null&&queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename="";
                    if (queuedFilename!=null&&queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        /**
         * LOADED with MERGE_AND_DELETE folds another cache file into the current one. A plain
         * LOADED finishes switching to the current file. The other results just clear
         * loadingFilename and report, and merge-mode failures are either recorded as not found or
         * ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                if (filename!=null&&filename.length()>0) {
                    if (intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // only merge if not already loaded
                        if (filename.length()>0&&!filename.equals(currentFilename)) {
                            // get the cache map for this filename
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);
                            if (loadedCacheMap!=null) {
                                // connect loaded cache map to callbacks
                                loadedCacheMap.deleteCallback=deleteCallback;
                                loadedCacheMap.statusListener=statusCallback;
                                // merge loaded map with current map
                                if (loadedCacheMap!=cacheMap&&cacheMap!=null) {
                                    // The current map's items are merged into the loaded map,
                                    // which then replaces it and is registered under the current
                                    // name rather than the merged file's name.
                                    loadedCacheMap.merge(cacheMap);
                                }
                                cacheMap=loadedCacheMap;

                                // store the merged cache map under the current filename
                                putCacheMap(currentFilename,cacheMap);

                                // delete file in background
                                File file = getFileStreamPath(filename);
                                final String path=file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                                        @Override
                                        public final void onFileDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagged and removed from the registry even if the delete fails,
                                // so the same file is never merged twice.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps!=null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged map counts as changed and is written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finishing after the current file has changed is ignored, because
                        // applying it would switch back to a file no longer selected.
                        if (filename.equals(currentFilename)) {
                            applyCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                if (filename!=null&&filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete stops asking for
                // it; no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.FILENAME");
                // Errors from merge-mode loads are dropped, and only a failure of the load in
                // progress is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles the updater's results for downloads that finished under another cache file. Each
         * outcome settles the pending entry and the foreground count only if the URI is still
         * pending, since the DOWNLOADED receiver may already have released it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.PATH");
                    // Autoplay fires here only after the updater has saved the item in its own
                    // cache file.
                    if (intent.getBooleanExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way, but the count drops only if
                    // this URI still held it, so one download never lowers it twice.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
