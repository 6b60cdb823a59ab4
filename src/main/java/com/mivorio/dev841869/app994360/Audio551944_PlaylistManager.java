/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when too old; an expand builds a new playlist from
 * string-array resources layered on the shared currentPlaylist and may then save it; a save writes
 * currentPlaylist to a file. Each step goes through setStatus, which keeps the status in a
 * volatile field and in SharedPreferences so other components can query it with readStatus. Cancel
 * intents are acted on from onStartCommand, on the main thread, by setting flags that
 * onHandleIntent checks after the long work returns.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551944_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is visible to other classes in the
     * package; it is replaced only by a successful load, a successful expand or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value given to setStatus; error and not-loaded broadcasts send its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, and read from the main thread in onStartCommand and
     * onDestroy while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // volatile b/c we access them from different threads
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every broadcast below can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio551944_PlaylistManager() {
        super("Audio551944_PlaylistManager");
    }

    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE operate on when no load has run.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a file is left to finish when the service is destroyed, while
        // an expander is cancelled whether it is running or still pending.
        if (status != PlaylistStatus.SAVING) { // We don't cancel saving
            if (loader != null) {
                if (loader.isLoading() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            } else if (expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy on the worker thread, which is why
     * a cancel can reach work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled right away instead of being queued for onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent matches none of
        // its actions and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // turns the age test in loadPlaylist off.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a playlist that was
                    // already passed to AudioService.onPlaylistLoaded is still dropped here if a
                    // cancel arrived meanwhile.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers stale, not found, failed and read-error files; the
                    // not-loaded broadcast carries the status name, for example "STALE", so
                    // receivers can tell these apart.
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast that the playlist could not be loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the shared playlist; when none exists, the
                // error broadcast carries neither filename nor playlist id.
                final Playlist original = currentPlaylist;
                if (original != null) {
                   final String playlistId = original.id;
                   // A missing extra leaves 0, which is never a valid resource id, so
                   // getStringArray would throw Resources.NotFoundException.
                   final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   final String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // Needs the extra to be true and a filename other than the empty string; a null
                   // filename passes this test and is then rejected by savePlaylist with
                   // ERROR_SAVING.
                   final boolean saveAfterExpanding
                           = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                   Playlist playlist;
                   // Checked before any resources are read, so a cancel sent before this intent
                   // was handled skips the work entirely.
                   if (cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, original.id);
                       playlist = null;
                       return;
                   } else if (original != null) {
                       final Resources res = getResources();
                       if (res != null) {
                           // The new expander copies the original's id, name, artist, artwork,
                           // album and genre, so the built playlist keeps the same identity and
                           // metadata.
                           expander = new Playlist.PlaylistExpander(original.id, original.name);
                           if (expander != null) {
                               final String[] fileNames = res.getStringArray(filesResId);
                               final String[] titles = res.getStringArray(titlesResId);
                               final String[] descriptions = res.getStringArray(descriptionsResId);
                               final String[] trackTypes = res.getStringArray(trackTypesResId);
                               expander.artist = original.artist;
                               expander.artwork = original.artwork;
                               expander.album = original.album;
                               expander.genre = original.genre;

                               // The four arrays are passed side by side to addTracks in the same
                               // order as the resource ids.
                               playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                           } else {
                               playlist = null;
                           }
                       } else {
                           playlist = null;
                       }
                   } else {
                       playlist = null;
                   }
                   // Checked after build() returns, so a cancel that arrived mid-expansion drops
                   // the result before it is published.
                   if (this.expander != null && this.expander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                       return;
                   }
                   // On success the status becomes EXPANDED and AudioService is told before the
                   // broadcast; a following save then replaces EXPANDED with SAVING and SAVED or
                   // ERROR_SAVING.
                   if (playlist != null) {
                       setStatus(PlaylistStatus.EXPANDED);
                       AudioService.onPlaylistExpanded(playlist);
                       if (playlist != null) {
                           final Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           currentPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(broadcastIntent);
                       }
                       if (saveAfterExpanding) {
                           savePlaylist(playlist, filename);
                           return;
                       }
                   } else {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       broadcastError(null, playlistId);
                   }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist currently is; a null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without cancellation or failure and is fresh
     * enough; every other path returns null. With maxAgeMillis 86,400,000 and a file stamped 25
     * hours ago, age is 90,000,000 and the status becomes STALE; a timestamp in the future gives a
     * negative age and is also STALE. A cancelled read sets no status here, leaving LOADING for
     * the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.readFromFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so that an ACTION_CANCEL handled in onStartCommand
            // can mark this writing loader CANCELLED; onDestroy leaves it alone because the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeToFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first, then the preference is written with commit, which blocks the
     * worker thread until the write completes so readStatus in another component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the field, so it works from any component holding a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the max age to 0, so loadPlaylist skips the staleness test and loads the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio551944_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio551944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status field, so callers set the status first; a null filename or playlist
     * id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Prefix shared by every action and broadcast name, and also the base of the preferences file
     * name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.";
    // Extras use a prefix without the "Audio551944." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev841869.app994360.PlaylistManager.";

    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The preferences name is the action prefix without its final period.
     */
    private static final String PREFS_NAME
            = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // leave off ending period
    private static final String STATUS_KEY
            = "STATUS";

    /**
     * Gives other classes the prefix, for example to match broadcast actions by name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
