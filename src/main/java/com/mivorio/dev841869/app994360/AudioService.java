/*
 * Owns a single MediaPlayer and plays the tracks of the playlist it holds. Start intents arrive on
 * the main thread; playTrack builds a new player for each track, and its prepared, completion and
 * error listeners move the state through Preparing, Playing, Paused and Stopped, each change
 * recorded by setState and broadcast. When a PLAY names a playlist the service does not hold, its
 * id and index are kept in the pending fields, and the static handOver, called from worker
 * threads, posts the loaded playlist to the main thread; it plays only when the id matches. Bound
 * screens poll the getters, which return -1 or defaults until a track is prepared.
 */
package com.mivorio.dev841869.app994360;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a section's playlist through MediaPlayer: asset tracks, remote files and live streams.
 * Screens bind with the START action to read the player's state and send PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS as start intents. Every change goes out as a local broadcast. A PLAY for a playlist
 * the service does not hold (the cache's auto-play after a download) is kept pending while the
 * playlist manager loads that playlist, and plays when the manager hands it over.
 */
public class AudioService extends Service {

    /**
     * Preparing runs from playTrack until onPrepared; Stopped is also the state at creation.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev841869.app994360.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev841869.app994360.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev841869.app994360.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev841869.app994360.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev841869.app994360.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev841869.app994360.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev841869.app994360.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev841869.app994360.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev841869.app994360.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev841869.app994360.extra.";

    /** The running service, which the playlist managers' static hooks hand playlists to. */
    private static volatile AudioService instance;

    /** Where a PLAY of the current track starts when auto-resume is set. */
    public int resumePosition;
    /**
     * Read only by play(): with resumePosition it decides where a stopped track starts again.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Never reused: each track gets a new player, and the old one is released first.
     */
    private MediaPlayer player;
    /**
     * Set by the prepared listener and cleared by releasePlayer; the duration, position and seek
     * methods check it so they never touch a player that has not been prepared.
     */
    private boolean prepared;
    /**
     * Kept in a field so the prepared listener, which runs later, knows where to seek.
     */
    private int startPosition;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by a PLAY that names a playlist the service does not hold; cleared by a matching
     * handover, by STOP, or by a PLAY for the playlist already held.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's own current index, which play() resolves.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper so handovers from worker threads change playlist and player state
     * on the same thread as start commands and listeners.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Published last, once the handler exists, because handOver dereferences it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this service; afterwards handOver finds null and
        // drops late playlists.
        if (instance == this)
            instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing index becomes -1, which play() turns into the playlist's current index.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // e.g. the service holds "a": a PLAY for "b" waits as pending, while a PLAY for "a" or
            // with no id plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: its manager loads it, and the hooks below play it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // With no load intent the request stays pending until some manager happens to hand
                // over a playlist with that id.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A direct PLAY replaces any request still waiting, so a late handover cannot
                // interrupt it.
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, so the prepared listener still starts that
            // track.
            if (player != null && state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the pending id first keeps a handover that arrives later from starting
            // playback after the stop.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                // The track restarts from 0 even when the index stays the same, since playTrack
                // always builds a new player.
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager's worker thread after an expansion, with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Reads the volatile instance only once, so a destroy that happens during the call cannot turn
     * it null halfway through.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Plays the pending track only when this is the playlist the PLAY named.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The stored index is used unchanged; -1 starts at the loaded playlist's
                    // current index.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Plays index, or the playlist's current index when it is negative. The track already loaded
     * resumes if paused and is left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index < 0)
            index = playlist.getCurrentIndex();
        // An index out of range is dropped without a broadcast, so the state does not change.
        if (!playlist.isValidIndex(index))
            return;
        final AudioItem item = playlist.getItem(index);
        // The same track, already loaded and not stopped, is not reloaded: Preparing and Playing
        // go on as they are, and Paused resumes where it was.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // e.g. autoResume on, resumePosition 42000, same track but stopped: playTrack(index,
        // 42000) seeks to 42000 before starting; any other track starts at 0.
        playTrack(index, autoResume && currentItem != null && AudioItem.areSame(item, currentItem) ? resumePosition : 0);
    }

    /** Loads the track at index into a new MediaPlayer and starts it, at position ms, once prepared. */
    private void playTrack(int index, int position) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Released first, so only one player exists at a time and prepared stays false until the
        // new one is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = position;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // prepared is set just above, so this seekTo goes through and broadcasts
                // POSITION_CHANGED before the start.
                if (startPosition > 0)
                    seekTo(startPosition);
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // moveToNext applies the repeat mode; an index that stays put with repeat off is
                // the end of the list.
                if (playlist == null) {
                    stop();
                    return;
                }
                // e.g. three tracks with track 2 finished: if moveToNext leaves the index at 2
                // with repeat OFF, playback stops; if repeat is on, track 2 plays again; any index
                // that differs and is valid plays from 0.
                final int finished = playlist.getCurrentIndex();
                playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC);
                final int next = playlist.getCurrentIndex();
                if (playlist.isValidIndex(next) && (next != finished || playlist.repeatMode != Playlist.RepeatMode.OFF))
                    playTrack(next, 0);
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Stopped goes first, so the screens show the message after blanking the title.
                stop();
                sendError("error " + what + ", " + extra);
                // true marks the error as handled, so MediaPlayer does not call the completion
                // listener as well and advance the playlist.
                return true;
            }
        });
        // Preparing goes out before TRACK_CHANGED and the new text, so screens know the state
        // before they show the new title.
        setState(PlaybackState.Preparing);
        broadcast(newBroadcast("TRACK_CHANGED"));
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // e.g. folder "jazz" and url "intro.mp3" give "jazz/intro.mp3"; a null or empty
                // folder gives "intro.mp3".
                final String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource has returned; the player has what it needs by then.
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            stop();
            sendError(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Nothing plays now: an empty text makes the screens show their no-track title.
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so a service that has only stopped reports no
        // loaded track.
        prepared = false;
    }

    /** Records the state on the service and its playlist and broadcasts it. */
    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored on the playlist so code that holds the playlist sees the state without binding.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void sendError(String detail) {
        broadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, getNowPlayingText()) + (detail != null ? ": " + detail : "")));
    }

    private Intent newBroadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference; a track already playing keeps playing until the next play or
        // playTrack.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while a live stream is playing. */
    public boolean isStreaming() {
        // A paused or preparing live stream gives false.
        return isPlaying() && currentItem != null && currentItem.streamInfo.isLiveStream();
    }

    /** True once the current track is prepared, until it is stopped. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /** The track's length in ms, or -1 when no track is loaded. */
    public int getDuration() {
        // Guarded by prepared rather than by player != null, so a player that is still preparing
        // reports -1.
        return prepared ? player.getDuration() : -1;
    }

    /** The playback position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Broadcast only when the seek was actually done; before the track is prepared the
            // call is ignored without a message.
            broadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        // A null title gives "", which screens read as no track.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The repeat mode lives on the playlist, so with no playlist the setting is dropped and
        // getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their start intents from these strings, so the action names stay private to
     * the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
