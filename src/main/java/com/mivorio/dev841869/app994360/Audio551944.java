/*
 * Runs one section's track list screen: a RecyclerView of tracks and a player bar driven by the
 * bound AudioService. The list is built from track resources directly or, when expandable, by the
 * playlist manager service, whose load, expand and save results return as local broadcasts and are
 * passed on to the player. A second bound service, AudioCacheService, takes downloads, and
 * CacheSyncTask reconciles its records. Context-menu actions load track info into managed dialogs
 * 3 and 2, and set tracks as system sounds after a permission flow. Bindings and receivers live
 * from onStart to onStop.
 */
package com.mivorio.dev841869.app994360;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The third section screen: lists the section's tracks, drives AudioService, and keeps its
 * expandable playlist through Audio551944_PlaylistManager.
 */
public class Audio551944
      extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the repeat and shuffle modes, stored by enum name.
     */
    private static final String PLAYER_PREFS_FILE = "com.mivorio.dev841869.app994360.AudioActivity";
    /**
     * Bundle key for lastBadHtml, which may be null. It is written on every save, so a recreated
     * screen still skips a new lookup of a stream whose last lookup failed.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle key for the parcelable pendingItem. It is put only while an info load is running, and
     * onCreate treats its presence as an interrupted load that onPrepareDialog must start again.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Read back with a default of 0, so a bundle saved while no info dialog was open restores the
     * dialog scrolled to the top.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Bundle key for startProgressWhenReady. A spinner requested before the menu existed is
     * therefore still started after recreation.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    /**
     * These keys and "StatusText" must match between onSaveInstanceState and onCreate.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means nothing is pending. Request types are the context-menu groups 1 (ringtone), 2
     * (notification) and 3 (alarm). They also serve as the permission request codes.
     */
    private int pendingRequestType = -1;  // type being requested
    /**
     * Set together with pendingRequestType and cleared with it on every way out of the permission
     * flow.
     */
    private int pendingTrackIndex = -1;  // track index of media being requested

    /**
     * Managed dialog ids, used with showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Kept as a field so refreshPlaylistView can scroll to the saved row and savePlaylistState can
     * read the first fully visible one.
     */
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows. It is swapped for the service's object when both lists match,
     * and for the manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * The running info load, or null. It is cancelled by onDestroy and by cancelling dialog 3, and
     * cleared when a result or error arrives.
     */
    TrackInfoTask currentTask;
    // for metadata task
    AudioItem pendingItem;
    /**
     * Overwritten in onStart from the player preferences. The bind intent built there always
     * passes player type 0 in its own extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255,
     * about 87% opaque). It is only the start value until applyToolbarColors runs.
     */
    private int normalColor = Color.WHITE&0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * derives it from the theme's title color and normalColor.
     */
    private int dimColor = Color.WHITE&0xDFFFFFFF;
    /**
     * Background of the player bar. It is set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int swatchColor;
    /**
     * The text last shown as the track title. setTrackTitle keeps it in step with the view, and it
     * is saved under "StatusText".
     */
    private String statusText;
    /**
     * Stays -1 until onCreate computes the scheme. The share actions use it to pick the fallback
     * subject.
     */
    int themeColorScheme = -1;

    // Playlist stuff.
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and only consumed after that. While set, a bind or a list refresh plays
     * track 0 if the service is stopped, or paused on another list.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True from bindService until onStop, so onStart and playTrack do not bind a second time
     * before the connection callback arrives.
     */
    private boolean bindingInProgress = false;
    /**
     * Inflated again in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll position from it.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;

    /**
     * True while dialog 2 is up. Its OK button and its cancel clear it, and it is saved so the
     * dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    // for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is set to 0 for each new result and restored
     * after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Saved and restored with the instance state. isNewBadHtml compares an item uri against it.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action, held only when the menu keeps it, so showRefreshProgress can swap the
     * spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action. An expandable list sets it, and it
     * survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before the menu item exists. onCreateOptionsMenu starts the
     * spinner and showRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * The track list. Its adapter is created once and later only given new lists.
     */
    protected RecyclerView recyclerView;

    // Audio service
    private boolean serviceBound = false;
    /**
     * Taken from the binder's reference in onServiceConnected. It is null before that and again
     * after onDestroy, and every use checks for null.
     */
    private AudioService audioService;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is cleared
     * as soon as one play attempt is made.
     */
    private int autoPlayIndex = -1;
    /**
     * Feature switches for the context menu and the share action. All start on, and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingServiceHolder;
    /**
     * The bound cache service, or null. Download, cancel, delete and reset actions call it
     * directly when set. Most of them fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only by the cache connection callback and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * The reconciliation started on each cache connection. onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so it posts to the main thread. Task results use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Binding to the player service drives most of the UI. The activity's list and the service's
     * list are reconciled here, and any pending auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The reference may yield null, which
            // the null checks on audioService below allow for.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the bar now that the service is known, because the controls are enabled
            // only while audioService is set.
            updatePlayerUi();
            // A service already paused on this list restarts the blinking time, the same as a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciling needs both the list and the service. Without a list, auto-play waits
            // until refreshPlaylistView runs with a list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service list gets the activity's list with a fresh start position, so
                // nothing resumes from an old offset.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no list yet, so it gets the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The lists are the same so we keep the service's.
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter switches to the service's object too, so rows follow the
                    // service's current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit auto-play index wins over the plain auto-play flag. Both are
                // consumed here, so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    // The rule of refreshPlaylistView: a playing service is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(serviceList))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With only the flag set, playback starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored modes, which may differ from what the
            // service reported before binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * The current cache file is set before the per-activity cache file is merged into it and
     * deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder shape as the player service. Here the reference is used without a null
            // check.
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551944_cache.dat");
            // A new reconciliation runs on each connection, so it always sees the merged records.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551944.this;
            // The row checks run off the main thread. onStop cancels the task, and each row check
            // looks at isCancelled.
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Without the service there is nothing left to hand a pending download to.
            pendingServiceHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible to show that playback is
     * paused. Because blinkVisible starts false, the first tick hides the view. stopBlink makes it
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until the time view has been looked up, a tick does nothing and the phase does not
            // flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the change makes the visibility alternate on each tick: hidden,
                // shown, hidden, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Declared after blinkTimer. This works because the runnable reads the field only when it
     * runs, not when it is built.
     */
    private boolean blinkVisible = false;

    /**
     * Refreshes the seek bar once a second, and keeps rescheduling only while the service is
     * playing. onStop nulls seekBar, which ends the loop at its next tick. updatePlayerUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the loop ends and does not reschedule itself.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position in the same units as the bar's maximum, which updatePlayerUi sets
                    // from getDuration.
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar clamps negative progress to
                    // its minimum, and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the seekBar in a thousand milliseconds.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Activity type reported to the analytics hooks of the base class.
     */
    private static final String EVENT_CLASS_NAME = "Audio";

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CLASS_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551944_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The layout must contain the recycler view. Player controls are optional, and each is wired
     * only if it is found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four receivers are registered through this manager in onStart and unregistered in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551944_activity_title);
        // A layout without the stub gives null, and the controls below are then left unwired.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up by that id.
            viewStub.setInflatedId(View.NO_ID);
            // Inflating replaces the stub with the music_controls layout in the view hierarchy.
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility.
        // The other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip a full relayout when only its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The scheme is computed only once, and later creations keep it.
        if (themeColorScheme == -1) {
            themeColorScheme = ColorUtils.getColorScheme(this);
        }
        // Set when the bundle holds an item whose info load was interrupted. The expandable path
        // then loads the cached list at once instead of checking its age.
        boolean trackInfoPending = false;

        // Restores the dialog and refresh flags. A saved pendingItem means an info load was
        // running and must be started again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // May be null. Every stream lookup then counts as new in isNewBadHtml.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            // Present only if onSaveInstanceState ran while a load was pending. onPrepareDialog
            // starts that load again when dialog 3 is restored.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restores the title shown before recreation. setTrackTitle also puts it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored before the menu is built, so onCreateOptionsMenu can start a spinner that
            // was requested earlier.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared so that only autoPlayIndex from the intent can start playback after this
        // onCreate.
        autoPlayPending = false;
        // Check if the playlist manager is loading or expanding. If so, it will broadcast
        // the result when it is done.
        if (Audio551944_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Decided from the track types and files arrays. An expandable list is built by the
            // manager service and comes back as a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551944_track_types, R.array.Audio551944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // We need to load the playlist.
                if (showingTrackInfo || trackInfoPending) {
                    // Use the cached version.
                    loadPlaylist(0L);
                } else {
                    // Refresh the playlist if more than a day has passed.
                    loadPlaylist(24L * 60L * 60L * 1000L);
                }
            } else {
                // The playlist is not expandable, so it is built here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same cache file name that expandPlaylist uses, so both ways of building the
                // list share one cache file.
                builder.cacheFilename = "Audio551944/playlist_994360_841869_551944";
                // Tracks are read from the files, titles, descriptions and types arrays.
                builder = builder.loadTracks(this, R.array.Audio551944_track_files, R.array.Audio551944_track_titles,
                            R.array.Audio551944_track_descriptions, R.array.Audio551944_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The stored modes are applied while building, so a fresh list starts in the
                // user's shuffle and repeat modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Shown at once. The service is not bound yet at this point, so auto-play waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the bundle. Only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551944_track_types, R.array.Audio551944_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner. It is deferred through startProgressWhenReady
            // until the menu exists.
            if (Audio551944_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the text colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * -1 is the sentinel for taking the color from the toolbar theme. -1 is also opaque white
     * (0xFFFFFFFF), so white can never be passed as an explicit color.
     */
    private void applyToolbarColors(int defaultColor) {
        // -1 means the color is taken from the toolbar theme.
        // Normal color is for text and the play controls.
        if (defaultColor == -1) {
            // 0 means the theme has no toolbar theme attribute, and normalColor then keeps its
            // current value.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTitleColor(this, toolbarTheme);
            }
        } else {
            // defaultColor has been modified by the color in the swatch.
            normalColor = defaultColor;
        }
        // Dim color is for the shuffle and repeat indicators.
        dimColor = normalColor;
        // Looked up again so that dimColor is derived from the theme even when an explicit color
        // was passed.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getTitleColor(this, toolbarTheme), normalColor);
        }
        // Play, pause, previous, next and the two time texts and the title get the full color.
        // Only the shuffle and repeat indicators get the dim one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Called by the base class when the toolbar's color swatch is ready.
        LinearLayout musicControls;
        // -1 means no swatch. The control bar keeps its background, but the text colors are still
        // applied.
        if (swatchColor != -1) {
            // The swatch is kept in a field as well as applied to the bar.
            this.swatchColor = swatchColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        // A textColor of -1 falls back to the title color of the toolbar theme.
        applyToolbarColors(textColor);
    }

    /**
     * Get the common name to use for the event name for Analytics.
     * @return The name to use for events in Analytics.
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the music service.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stops a second bind while the first is still pending.
        if (serviceBound == false) {
            if (bindingInProgress == false) {
                bindingInProgress = true;
                // The START action and player type 0 go in the bind intent. BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent bindIntent = new Intent("com.mivorio.dev841869.app994360.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // Binding runs the connection callback, which merges the cache files and starts
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev841869.app994360.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop. The null checks
        // keep the pairs matched.
        if (audioServiceReceiver == null) {
            // The player's five broadcasts go to AudioServiceReceiver. LocalBroadcastManager
            // delivers them only within this app's process.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // The ringtone service's success and error broadcasts go to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev841869.app994360.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts for this screen
            // all go to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Runs before the bind completes. Without a service the controls show as disabled with the
        // no-track title.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a list managed through the playlist manager is refreshed on return. A finished
        // expansion is expanded again, and a saved list reloads if it is older than a day.
        if (playlistExpandable) {
            AdManager.resumeAds();
            // The status is read from what the manager stored, not from this activity's fields, so
            // an expansion finished while stopped is seen here.
            PlaylistStatus status = Audio551944_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh the playlist if more than a day has passed.
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the current track each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same ad call as in onCreate, run again when the base class asks for a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // No save is queued while the manager is still saving or expanding.
            if (Audio551944_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        // cancel(true) stops the row loop at its next check. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no redraw follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags are reset together so the next onStart binds again. A bind still in progress,
        // or one whose service went away, is released too.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Views are looked up again after a restart. Nulling seekBar also ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        // Also clears the deferred progress request so it does not carry over into the next menu.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled before the activity goes away. Its listener holds the activity.
        if (currentTask != null) {
            // cancel(true) may interrupt the worker thread. The result callbacks then no longer
            // touch this activity's dialogs.
            currentTask.cancel(true);
            currentTask = null;
        }
        // Dropped so that nothing restarts a load for this instance.
        pendingItem = null;
        // Only the reference is dropped. The binding was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained. The base class supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a load is running. The key is otherwise absent, and onCreate reads
        // null.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Support track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live view only while the dialog shows. Otherwise the key
            // is left out, and restoring gives 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // The fields are saved even with no dialog open, so the values survive recreation whatever
        // the dialog state.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio551944_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheFilename = "Audio551944/playlist_994360_841869_551944";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // An empty list holding the cache file, load mode, stored modes and owner is set on the
        // manager first. The intent then names the arrays to expand it from.
        Playlist emptyPlaylist = builder.build();
        Audio551944_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551944_track_files);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551944_track_titles);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551944_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551944_track_types);
        // The same file name that loadPlaylist and savePlaylist use, so the expanded list is what
        // later loads read.
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551944_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager runs as a started service. Its result arrives as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING, and both hide the spinner started next.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new list. Scrolling restores the row
     * saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        // Returns when called before the list view exists, which happens only before onCreate has
        // found it.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and context-menu listener, and the
            // row layout is specific to this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio551944));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row saved by savePlaylistState from this activity's own preferences, or 0 when
        // none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scroll to the last item the user could see.
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list. A
            // paused copy of this list is left paused. The request is consumed either way.
            if (autoPlayIndex >= 0) {
                // For example, with autoPlayIndex 2 and the service paused on this same list,
                // nothing plays, but the index is still cleared.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // Handle row clicks.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list index is set first, so the adapter and the service see the same current track.
     * Nothing plays when the adapter has no item at that position or the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position past its rows leaves audioItem null
            // and nothing plays.
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service always gets this activity's list with a fresh start position before
                // the play request.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                // The service names its own play action, and the track index travels in the
                // intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", position);
                // Starting the service keeps it running after this activity unbinds in onStop.
                startService(intent);
                // Clearing the view makes updatePlayerUi replace the title with the new track's.
                trackTitleView = null;
                if (!serviceBound) {
                    // Setting this keeps onStart from binding a second time before the callback
                    // arrives.
                    bindingInProgress = true;
                    // Binds with the play intent when not yet bound. onServiceConnected then
                    // refreshes the UI.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named file separate from getPreferences, which holds the list row and track state. The
        // modes stored here therefore apply across sessions.
        return getSharedPreferences(PLAYER_PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service and to the list, then stored by enum name so it applies
     * to later sessions. commit writes it synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service and the list each hold their own repeat mode, so both are set.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getRepeatMode reads it back with valueOf, so renaming a
                // constant makes stored values throw.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast. The menu passes null and the indicator button
        // passes a text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The activity's list is shuffled first, and the service's list copies that order so both show
     * the same sequence. If the copy fails, the service list shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders here. SEQUENTIAL only sets the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    shuffled = servicePlaylist.copyShuffleOrder(playlist);
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Key PLAYLIST_MODE holds the shuffle mode, and getShuffleMode reads the same key.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * valueOf throws for a stored name that is not a RepeatMode constant and never returns null.
     * The fallbacks below run only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // OFF is returned when nothing has been stored yet.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same rules as getRepeatMode. Any name other than a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            // SEQUENTIAL is returned when nothing has been stored yet.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * -1 means no row is fully visible, and it is stored as row 0. These values go to this
     * activity's own preferences, not to the player preferences file.
     */
    private void savePlaylistState() {
        // Save position of last item that the user could see.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The state is stored by enum name next to the current index, which may be
                        // -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // A share action is always shown. When disabled, it is removed from the menu.
        if (shareMenuEnabled) {
            // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed starts here.
        if (needRefreshAction) {
            // Held so showRefreshProgress can put the spinner in this item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked items always follow the stored modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check the submenu item that matches the current shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleID = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleID = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(shuffleID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Check the submenu item that matches the current repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without a case, checks the "off" item.
                int repeatId = R.id.repeat_mode_off;
                // For example, a stored ALL_TRACKS checks repeat_mode_all, and ONE_TRACK checks
                // repeat_mode_single.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            // Stop needs the bound service, but the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always shows the no-current-track message. The list is not scrolled.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items are handled only when a list exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The service's now-playing text comes first, with a remote track's uri added.
                // Otherwise the activity's current item is used, and the scheme name is the last
                // fallback.
                String listeningTo = "";
                // Only a loaded track counts here. A bound but idle service falls through to the
                // list's current item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        // The no-track placeholder is never shared as a title.
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    // For example, with nothing found, the subject for the color scheme fills the
                    // listening_to format.
                    listeningTo = getString(R.string.listening_to, ColorUtils.getShareSubject(this, themeColorScheme));
                }
                // A plain-text ACTION_SEND lets the user pick the app to share with.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the list is rebuilt.
                savePlaylistState();
                // Rebuilds the list from the resources. The result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (handled == false) {
            // Unhandled items go to the base class. These include the shuffle items and the repeat
            // items when there is no list.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's list matches by isSamePlaylist, whether or not it is playing.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only rows at a valid index get a menu. An item without data still gets the sound and
        // share entries under a generic header.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // The row position is the item id of every entry. onContextItemSelected reads it
                // back, and the group id selects the action.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
                if (ringtoneEnabled && isPhoneDevice()) {
                    // A ringtone needs telephony. isPhoneDevice also treats a missing
                    // TelephonyManager as a phone.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu item ids carry the row position, and group ids carry the action. An id of
        // -1 is left to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Group 6 comes from onCreateItemContextMenu. The metadata load starts when the
                // progress dialog is prepared in onPrepareDialog.
                case 6: {
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Stored before showDialog, so onPrepareDialog finds the item to load
                            // and onSaveInstanceState can keep it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        // A system sound needs the write-settings grant before the storage
                        // permission. The storage step then sets the sound.
                        if (canWriteSettings()) {
                            // Request code 1 also names the sound type.
                            // requestStoragePermissionAndSet maps it to TYPE_RINGTONE.
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            // Without the grant the settings screen comes first. onActivityResult
                            // then continues with the same code and row.
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Stays null when the list or the item is missing. A toast is shown
                        // instead of a share.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ColorUtils.getShareSubject(this, themeColorScheme));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are queued. The service is asked to play this
                // track when the download finishes.
                case 11: {
                    // Download and play once the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Sharing one code between equal intents would
                            // make the system hand back an existing PendingIntent instead of a new
                            // one.
                            int pendingIntentCode = RequestCodes.next();
                            // Read once so that the intent describes the list as it is now.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev841869.app994360.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent carries the track index, player type 0, the list id
                            // and the manager prefix, so the service can find this list after the
                            // download.
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio551944_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev841869.app994360.extra.TITLE", title);
                            }
                            // Builds a load intent for the same saved file that loadPlaylist
                            // reads.
                            Intent restartIntent = Audio551944_PlaylistManager.createLoadIntent(this,
                                "Audio551944_playlist.json");
                            // Lets the player reload this list from its saved file if it is no
                            // longer in memory when the download ends.
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), restartIntent, 0));
                            // Flags 0 ask for no update or one-shot behavior. The unique request
                            // code keeps this PendingIntent separate.
                            PendingIntent pendingPlay = PendingIntent.getService(this, pendingIntentCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // same download is sent as an intent that starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.url,
                                            false, true, pendingPlay);
                                } else {
                                    // Without a bound service, a DOWNLOAD intent starts the
                                    // service with the uri, AUTOPLAY true and the PendingIntent.
                                    Intent downloadIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                // Live streams cannot be downloaded and are skipped without a
                                // message.
                                if (!audioItem.streamInfo.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        // A plain download, with no playback afterwards.
                                        audioCacheService.download(audioItem.url);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", audioItem.url);
                                        // AUTOPLAY is false and no autoplay intent is attached.
                                        downloadIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service. Without it the selection is
                    // ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound service deletes the file directly. Otherwise a DELETE
                                // intent starts the service with the uri.
                                audioCacheService.deleteDownload(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start playback of the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Only the row the service is on can be paused. As elsewhere, the resume
                        // position and auto-resume are cleared before the command.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Reset the playback position.
                    if (audioService != null && playlist != null) {
                        boolean actionNeeded = false;
                        // For the track playing now, the player also seeks to 0. For any other
                        // track only the saved cache position is reset, and only when the cache
                        // service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            // seekTo(0) moves the live player. The cache record is also reset, so
                            // a later resume starts at 0.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            }
                            actionNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            actionNeeded = true;
                        }
                        // Rows redraw only when a position was actually reset.
                        if (actionNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups not handled here, including any that the base class adds, go to the
                    // base class.
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the selection as consumed, even when its preconditions
            // were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code also selects the sound type. Codes 1, 2 and 3 map to ringtone types 1, 2
     * and 4 in setAsSound.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Stored before any dialog or request, so the result knows which row and which sound type
        // to use.
        pendingRequestType = requestCode;
        pendingTrackIndex = position;
        // Checked each time. A grant from an earlier run lets the sound be set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog shows first, and the request is made only after OK.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestType is read when the button is pressed, so it still
                            // holds the code stored above.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio551944.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // With no rationale needed, the system dialog opens at once, and the answer comes
                // to onRequestPermissionsResult under this code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        } else {
            // Permission is already granted, so the sound is set at once. pendingTrackIndex is the
            // position stored at the top of this method.
            switch (requestCode) {
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Code 3 becomes TYPE_ALARM, whose value is 4.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after a direct set, so onActivityResult cannot repeat it.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing with back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet. Group 3 (alarm) maps to ringtone
        // type 4. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so its length is
                // checked first.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other codes belong to the base class. The pending request below is still cleared
                // for them.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is dropped after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Setting a system sound first needs the write-settings grant. The dialog leads to the system
     * screen for this package, and the result returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Saved so onActivityResult can continue the same request after the settings screen
        // returns.
        pendingRequestType = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user can
                        // let this app change settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev841869.app994360"));
                        // Request code 50 must match the check in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Writing system settings needs an explicit grant from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reports the current state, so a grant just made in Settings is seen at
            // once.
            result = android.provider.Settings.System.canWrite(Audio551944.this);
        }
        return result;
    }

    /**
     * May be called from a load task's result. currentTask and pendingItem are cleared right away,
     * and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedItem outcome) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first, so the two dialogs never show together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Without stream data only the item title is shown and the stream section
                    // stays empty, which hides it.
                    if (outcome == null || outcome == ResolvedItem.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform's line separator, which is "\n" on Android.
                        String lineEnding = System.getProperty("line.separator");
                        // The song title goes under the item title with a blank line between them.
                        // For example, item "Radio" and song "Tune" give "Radio", an empty line,
                        // then "Tune".
                        if (outcome.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnding + lineEnding + outcome.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A streamStatus other than 0 reads as online. The lines show listeners
                        // (current and unique), then peak, maximum and bitrate.
                        trackInfoShoutcast = getString(outcome.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnding
                                + getString(R.string.metadata_current_listeners,
                                outcome.currentListeners, outcome.uniqueListeners)
                                + lineEnding
                                + getString(R.string.metadata_peak_listeners, outcome.peakListeners)
                                + lineEnding
                                + getString(R.string.metadata_max_listeners, outcome.maxListeners)
                                + lineEnding
                                + getString(R.string.metadata_bitrate, outcome.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so these sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description still comes from the item, so a stream without data shows
                    // the item's own text.
                    trackInfoDescription = audioItem.description;
                    // Each new result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Returns false for a null value. Any non-null value counts as new while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String badHtml) {
        // True when the given value differs from the last one that failed.
        boolean result = false;
        // For example, with lastBadHtml "x", the value "x" gives false, so onPrepareDialog shows
        // the basic dialog instead of asking the stream again.
        if (badHtml != null) {
            result = !badHtml.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Called when a lookup has finished, before the fields are set. The task and the pending item
     * are done with, and the new dialog starts scrolled to the top.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * A missing value is stored as "", which the dialog hides like any empty section.
     */
    void fillTrackInfoFields() {
        trackInfoTitle = (trackInfoTitle == null) ? "" : trackInfoTitle;
        trackInfoArtist = (trackInfoArtist == null) ? "" : trackInfoArtist;
        trackInfoAlbum = (trackInfoAlbum == null) ? "" : trackInfoAlbum;
        trackInfoYear = (trackInfoYear == null) ? "" : trackInfoYear;
        trackInfoShoutcast = (trackInfoShoutcast == null) ? "" : trackInfoShoutcast;
        trackInfoDescription = (trackInfoDescription == null) ? "" : trackInfoDescription;
    }

    /**
     * Refills the track info dialog from the fields, once it has been created.
     */
    void updateTrackInfoDialog() {
        if (trackInfoDialog != null) {
            // Calls onPrepareDialog directly, which fills the view only while showingTrackInfo is
            // true.
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog stops the running load, so its result never opens the
            // info dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate, with no progress value. The load it waits on is started in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed here only when a task was running. Otherwise the
                        // normal cancel path dismisses it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
                // Inflated again each time the dialog is created. onPrepareDialog fills this view,
                // and onSaveInstanceState reads the scroll position from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Kept in trackInfoDialog so updateTrackInfoDialog can refill it without calling
                // showDialog.
                dialog = trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so the dialog is
                                // not brought back after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default: {
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are prepared on every showDialog, not only on creation, so the fields
        // are read again each time.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View labelView;
        View lineView;
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // An empty title shows the track_has_no_title text. It is never hidden.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section hides its heading, divider and text together when its
                    // value is empty, so no bare heading remains.
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album follows the same show-or-hide rule as artist.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year follows the same rule, so a blank year removes its heading and divider
                    // too.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // This section holds the stream status text built in showTrackInfo, and tag
                    // loads leave it empty.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // The description is the only section whose branch also restores the scroll
                    // position.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so that scrollTo runs after layout, once the new text has its
                            // height.
                            if (scrollView != null) {
                                // Restore the dialog's scroll position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // After recreation, pendingItem comes from the saved bundle, so a restored progress
            // dialog starts its load again here.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams take the metadata path. All other tracks have their tags read.
                if (audioItem.streamInfo.isLiveStream()) {
                    // Live streams get their metadata from the stream server.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        Audio551944_AudioItemLoadListener listener = new Audio551944_AudioItemLoadListener(this, audioItem);
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        // Stored so that cancelling dialog 3 or destroying the activity can cancel
                        // it.
                        currentTask = task;
                        task.execute(new String[] {audioItem.url});
                        return;
                    }
                    // The last lookup of this stream failed, so only the basic info is shown.
                    handler.post(new Audio551944_AudioItemDialogTask(this, audioItem));
                    return;
                }
                pendingItem = audioItem;
                // One listener serves both the asset load and the uri load.
                Audio551944_AudioItemTrackInfoListener listener = new Audio551944_AudioItemTrackInfoListener(this, audioItem);
                // Asset tracks are read through a file descriptor from the app's assets. Every
                // other non-live track is loaded from its uri.
                if (audioItem.isAsset()) {
                    // currentTask is set before openFd, so the catch can clear it if the asset
                    // cannot be opened.
                    AssetLoadTask task = new AssetLoadTask(listener);
                    currentTask = task;
                    try {
                        String pendingPath = audioItem.url;
                        // A dialog restored before the list is back takes the manager's list.
                        Playlist folderList = playlist != null ? playlist : Audio551944_PlaylistManager.getCurrentPlaylist();
                        String path = folderList != null ? folderList.folder : null;
                        // The playlist folder prefixes the asset name. For example, folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3". A null or empty folder
                        // opens "a.mp3".
                        if (path != null && !"".equals(path)) {
                            path += "/" + pendingPath;
                        } else {
                            path = pendingPath;
                        }
                        // openFd throws IOException when the asset is missing or stored compressed
                        // in the package.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        // AssetLoadTask closes the descriptor once the tags are read.
                        task.execute(new AssetFileDescriptor[] {afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Both are cleared so that a later save or cancel does not refer to a load
                        // that never started.
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted so that the dialog removal and the toast run after showDialog
                            // returns.
                            handler.post(new Audio551944_TrackInfoErrorTask(this));
                        }
                        return;
                    }
                }
                StreamLoadTask task = new StreamLoadTask(listener);
                currentTask = task;
                task.execute(new String[] {audioItem.url});
                return;
            }
            // With no item to load, removing the dialog is posted so it happens after showDialog
            // has finished.
            if (handler != null) {
                handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is re-checked with canWriteSettings rather than read from resultCode. Only a
        // grant with a still-pending request goes on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A cancel in between clears them, and then nothing
                // follows.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes go only to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as a phone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the ringtone service to set a track as a system sound.
     *
     * @param trackIndex The track in the current playlist.
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted. Live streams are refused, and a ringtone is refused on
        // devices without telephony.
        String storageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means the external storage is mounted for reading and writing.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLiveStream()) {
                        // The type name fills the message. ringtoneType must be 1, 2 or 4, or
                        // getSoundTypeName throws.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the list folder and the type.
                            // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 are valid, and any other value throws. Callers must map the alarm
     * request (3) to 4.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A remote
     * item then gets a space and its uri. Without a title, only the uri is used.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                // Fall back to the uri.
                title = audioItem.url;
                // A missing title and uri leave the text empty, and it still goes through the
                // format.
                if (title != null && title.length() > 0) {
                    listeningTo = audioItem.url;
                }
            } else {
                // Title followed by "(artist, album, year)" where known.
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each part counts only when it is non-null and non-empty.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, album "B" and year "2001" without an artist give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = title + " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (hasYear) {  // Artist but not album.
                            listeningTo += ", " + year;
                        }
                    } else {  // Album or year but not artist.
                        if (hasAlbum) {
                            listeningTo += album;
                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningTo += year;
                        }
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }
                if (audioItem.isUrlShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.url;
                }
            }
        }
        // Always goes through the listening_to format, even when nothing was found.
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before the play intent, so the index refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // Plays the list's current index, or index 0 when there is no list.
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // 0 when there is no list. getCurrentIndex may give -1, which is passed on as
                    // it is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the neighbouring track. Otherwise
                // only the list's index moves, and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    // We'll operate on our playlist.
                    if (playlist != null) {
                        // Only the current index moves. notifyDataSetChanged redraws the rows so
                        // the highlight follows.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    // We'll operate on our playlist.
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode, not the service's, so the toggle follows what was last
                // chosen here.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
                // shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Shows the progress indicator in place of the refresh icon, or defers it until the menu exists.
        if (refreshMenuItem != null) {
            // The action view replaces the icon with the progress layout until hideRefreshProgress
            // clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even without a menu item.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view brings back the item's icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, since onStop nulls it. The controls are live only
     * while the service plays this activity's list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean sameList = false;
            if (audioService != null) {
                sameList = isPlayingCurrentPlaylist();
            }
            if (audioService != null && sameList) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // A nulled trackTitleView forces the service's title to be shown again.
                    // playTrack relies on this when a new track starts.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means the duration is not known yet, and 0:00 is shown for it.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Posting to the seek bar runs the updater on the main thread.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. It stops by itself when playback
                        // is no longer running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no track loaded, the bar stays enabled at 0.
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service still plays this list. The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progressValue);
                                }
                                setCurrentTimeText(TimeFormatter.format(progressValue));
                            }
                        }
                    }
                });
                // The play buttons follow the service. updatePlayButtons checks the list once
                // more.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Nothing from this list is playing: disable the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Also ends any pause blink and leaves the time visible.
                stopBlink();
                // Rows redraw so none of them still shows a play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is in
     * milliseconds.
     */
    private void loadPlaylist(long millisecs) {
        // For example, the one-day age that callers pass is 24 × 60 × 60 × 1000 = 86,400,000
        // milliseconds. 0 is passed to load the saved list whatever its age.
        Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.action.LOAD", null, this, Audio551944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551944_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * The save intent carries only a file name, so the list to save must be set on the manager
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.action.SAVE", null, this, Audio551944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551944_playlist.json");
        Audio551944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * activity's list.
     */
    private void updatePlayButtons(boolean playing) {
        // Only show the pause button while this activity's list is playing.
        if (playing && isPlayingCurrentPlaylist() == false) {
            playing = false;
        }
        // Looked up again if onCreate did not find them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Tints with the colors from applyToolbarColors, so an indicator updated before they are
        // set keeps the initial white.
        ImageButton iv_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iv_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv_shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Shuffle keeps its current icon and is only recolored to the full color.
                case SHUFFLE: {
                    iv_shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv_shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv_repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    iv_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv_repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon
                    // in the full color, which tells it apart from OFF.
                    iv_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv_repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv_repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is saved with the instance state and compared against the no-track text
     * elsewhere, so set titles only through this method.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise the view ends visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the bound cache service to resolve the file path. A null or empty name counts as
     * unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // For example, an empty name gives false without touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current
     * track when the service plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Both the service and the loaded list must exist. Otherwise the service keeps whatever
        // list it has.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison is reset right before isEqualTo, so keep these two calls
                // together.
                Playlist.resetComparison();
                // If the service still holds a list equal to the activity's previous one, nothing
                // is searched. The loaded list only takes over the player state below and then
                // replaces the service's list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service plays another list: leave it alone.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own current index is kept only while it still points at the
                    // item the service reports as current. Otherwise the item is looked up in the
                    // loaded list, first as an item and then by its uri. An index the loaded list
                    // rejects leaves its current index unchanged.
                    int current = servicePlaylist.getCurrentIndex();
                    // For example, if index 3 of the service list still holds the service's
                    // current item, the loaded list is set to 3. If not, and the item sits at 5 in
                    // the loaded list, it is set to 5.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            current = loaded.indexOfItem(serviceItem);
                            if (current == -1) {
                                current = loaded.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (loaded.isValidIndex(current)) {
                        loaded.setCurrentIndex(current);
                    }
                }
                // The player state is copied whenever the service already had a list, so rows
                // drawn from the loaded list show the service's real state.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all. resumePosition is zeroed on every
            // handover, the same as in playTrack.
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Both results are received but cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes are currently ignored.
            if ("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev841869.app994360.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are currently ignored.
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the shown one,
     * but keeps the user's repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown so far. A service with no list counts as playing this
                // one.
                boolean currentPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaying = true;
                    }
                }
                // Keep the user's repeat and shuffle modes rather than the loaded file's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is read from the manager class, not from the intent.
                Playlist loaded = Audio551944_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // A null list leaves the screen as it was.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view, so the rows drawn next show the
                    // service's state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back at once. The expanded branch below has
                    // no such call because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // currentPlaying was decided against the old list, and syncServicePlaylist may
                    // already have handed the list over. This second hand-over only repeats it.
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Redraws the bar against the new list.
                    updatePlayerUi();
                    // A list that arrives while the service is paused on it restarts the blinking
                    // time display, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from its file is rebuilt from the track
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decided before the playlist field changes, as in PLAYLIST_LOADED.
                boolean currentPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaying = true;
                    }
                }
                // Keep the user's repeat and shuffle modes rather than the expanded list's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio551944_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The progress indicator is hidden even when no expanded list is available, so the
                // refresh action never stays spinning after this broadcast.
                hideRefreshProgress();
            } else if ("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name in the STATUS extra.
                String statusString = intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. A
                    // missing status extra is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only expansion errors change the UI, by stopping the refresh indicator. Save
                    // and load errors are dropped silently.
                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Keeps the player bar in step with the service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast, errors included, is ignored while the service plays a list other
            // than this activity's. The player bar then keeps its disabled state from
            // updatePlayerUi.
            if (isPlayingCurrentPlaylist() == false) {
                // The service is playing another list.
                return;
            }
            if ("com.mivorio.dev841869.app994360.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must be a PlaybackState name. valueOf throws
                // on null or on an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While a track is preparing, the pause button is already shown and the time
                    // restarts at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            // The service's text is shown as soon as preparing starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop nulls the bar, so it is looked up again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A stopped player blanks the title but leaves the no-track text in place,
                        // so the placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh restarts the progress loop, which ended when playback
                        // stopped.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play instead of pause and starts blinking the time.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev841869.app994360.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped after onStop, when seekBar is null.
                if (seekBar != null) {
                    // 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev841869.app994360.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev841869.app994360.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, a new text does not bring back a title that is already on
                    // screen. The title is blanked instead, matching the Stopped case above.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev841869.app994360.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev841869.app994360.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.ERROR_MESSAGE");
                if (text != null) {
                    // The error text replaces the title and becomes statusText.
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Posted rather than run directly, so the dialog is removed after the current showDialog call
     * returns.
     */
    private static class ClearPendingRunnable implements Runnable {
        private final Audio551944 activity;

        public ClearPendingRunnable(Audio551944 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Checks the cache records for the rows against the files on disk and against what the service
     * is playing. It redraws the rows only if a record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the caller before execute. The task reads the activity's list and services from
         * the worker thread.
         */
        Audio551944 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw. Rows redraw only when a record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a list and a bound cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during a run applies from the
                // next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, no row counts as the playing item.
                    AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop ends the work quickly.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameItem(playingItem);
                            // Untracked uris have no record to fix. Only the playing-row update
                            // below can still touch them.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.localFileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.localFileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are downloaded only with auto-download on, and
                                // never for live or non-downloadable items.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameList || !isPlayingItem)) {
                                    // Still marked as playing though something else plays now.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's status follows the service. A stopped service
                            // leaves the row's status as it was.
                            if (sameList && isPlayingItem) {
                                // For example, a playing stream sets STREAMING and a playing local
                                // file sets PLAYING. A paused service sets PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped service skips the change flag for this row.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the download records are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.localFileName)) {
                                        // A file that is present needs no change, so the row is
                                        // skipped without marking a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.localFileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                // Every tracked row that reaches here has had a record changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // onPostExecute reads the result as a Boolean, so this must stay non-null.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
