/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and announces every outcome through local broadcasts. CANCEL is caught in onStartCommand on the
 * main thread, where it flags the running loader or expander, which the worker checks afterwards.
 * A successfully loaded or expanded playlist becomes the static currentPlaylist and is also handed
 * to AudioService. Each status change is written to SharedPreferences, so readStatus and the is*
 * helpers can report progress to other components without binding to the service.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551939_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with every other class in the process; a successful load or expand
     * replaces it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL request sets this, and once set it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The action and broadcast names below start with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.";
    }

    public Audio551939_PlaylistManager() {
        super("Audio551939_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a Broadcaster instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is not marked cancelled here, so only loads are
        // interrupted on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Cancel requests are handled here, before the intent is queued for onHandleIntent.
     *
     * @param intent Intent to cancel further processing.
     * @param flags Flags.
     * @param newStartId Start Id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int newStartId) {
        // The intent may be null, for example on a restart by the system.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may be mid-request; the flags set
                // here are read by onHandleIntent and the loader or expander.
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
        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, newStartId);

    }

    /** Handles the incoming Intent depending on its action.
     *
     * @param intent The Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME");
            // A load with no age extra accepts files up to one day old; createLoadIntent passes 0,
            // which turns the age check off.
            long maxStaleInterval = intent.getLongExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if (filename != null && !("".equals(filename))) {
                playlist = loadPlaylist(filename, maxStaleInterval);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A cancel signal outranks the result. That includes an expander left cancelled by an
            // earlier request of this instance, so the load is then reported as CANCELLED_LOADING
            // even if it succeeded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING as set in loadPlaylist.
                broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist is read once, so later changes to currentPlaylist do not affect this
            // expansion.
            final Playlist playlistToExpand = currentPlaylist;
            boolean saveExpandedPlaylist = false;
            Playlist expandedPlaylist = null;
            final String playlistId;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                // A missing resource-id extra defaults to 0.
                final int filesResId =
                        intent.getIntExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveExpandedPlaylist = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    final android.content.res.Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in the field so that CANCEL or onDestroy can cancel
                        // it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = playlistToExpand.artist;
                            expander.genre = playlistToExpand.genre;
                            expander.album = playlistToExpand.album;
                            expander.artwork = playlistToExpand.artwork;
                            // The four arrays are passed side by side to addTracks.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A cancel during expansion outranks a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also replaces currentPlaylist
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs only after the EXPANDED broadcast, and it reads the filename from
                // the intent again.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME"));
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long maxStaleInterval) {
        // A fresh loader is made for each load and stored in the field, so a CANCEL can reach it
        // during readFromFile.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.readFromFile(this, filename);
                // On cancel no status is set here, so it stays LOADING; a failure is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Leave playlist null
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.timestamp;
                    // A zero or negative limit accepts any age, and a timestamp in the future
                    // gives a negative age, which counts as stale. For example, a file written 2
                    // hours ago (7,200,000 ms) with a one-day limit (86,400,000 ms) is FRESH.
                    if (maxStaleInterval <= 0 || (age >= 0 && age <= maxStaleInterval)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException nfEx) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends in either a PLAYLIST_SAVED broadcast or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist for writing, and the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeToFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory status is what broadcastError sends, while the stored copy serves
        // readStatus.
        status = newStatus;
        // Also persist the status so that other components can read it with readStatus
        final android.content.SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev841869.app994360.Audio551939.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on; blocking is acceptable here because this is the worker thread.
                prefEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev841869.app994360.Audio551939.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // With no stored value the result is UNKNOWN; a stored name must match a
            // PlaylistStatus constant, or valueOf throws.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so they reflect the service's most recent step even
     * when called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.LOAD", null,
                context, Audio551939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the status at the time of sending, and the filename and playlist id are added
        // only when they are not null.
        broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
