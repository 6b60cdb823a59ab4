/*
 * Shows one audio playlist with player controls and drives playback through AudioService, which it
 * binds in onStart and releases in onStop. The playlist is built at once from resource arrays, or,
 * when Playlist.isExpandable says so, requested from the Audio551939_PlaylistManager service. That
 * service answers with local broadcasts, and PlaylistManagerReceiver turns them into a new
 * playlist and hands it to the player through syncServicePlaylist. AudioServiceReceiver keeps the
 * title, seek bar and buttons in step with the service, but only while the service plays this
 * screen's playlist. A bound AudioCacheService is reconciled with the list by CacheSyncTask, and
 * the context menu either sets tracks as system sounds through a settings-then-storage permission
 * chain or opens a track-info dialog filled by background lookups.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Passes itself to the PlaylistAdapter it creates as click, item-click and context-menu listener;
 * the item callbacks receive playlist positions, which this class uses directly as indexes into
 * its own playlist field.
 */
public class Audio551939 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * A single checker shared by every instance of this activity, so any state it keeps outlives
     * one screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes from the shared static checker, given this activity and
        // the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource, so changing that
        // list needs no change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keys of the saved-instance bundle; each is written in onSaveInstanceState and read back
     * under the same name in onCreate, so a key changed on one side only loses that value when the
     * activity is recreated.
     */
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ACTION_BAR_START_REFRESH_ANIM = "StartProgressWhenActionReady";
    private static final String ACTION_BAR_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The list on screen; null until built in onCreate or delivered by the playlist manager. It is
     * swapped for the service's own instance when both describe the same playlist, so most uses
     * check it for null first.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * -1 means not yet computed; onCreate fills it from ColorUtils once, and the share fallbacks
     * pass it to ColorUtils.getShareSubject.
     */
    int accentColor = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheController cacheController;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index, held while a
     * permission prompt or the system settings screen is open. -1 in both means nothing is
     * waiting, and every grant, denial or cancel path sets both back to -1.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the player controls, kept until applyToolbarColors derives one from the
     * toolbar theme or a palette swatch; inactiveTint colours the shuffle and repeat indicators
     * while those modes are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * serviceBound turns true only in onServiceConnected, while bindPending turns true as soon as
     * bindService is called; onStart checks both, so a second start before the connection arrives
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set in cacheConnection and cleared in onStop or on disconnect; onStart binds the cache
     * service whenever it is false.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Feature switches for the context menu and the share action; each menu entry is added, and
     * each selection acted on, only when its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; the blink timer's runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Requests playing track 0 once playlist and service are both present; onCreate clears it, and
     * refreshPlaylistView or onServiceConnected clears it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared by the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item while the menu exists and needRefreshAction is true;
     * startRefreshAnimation and stopRefreshAnimation put a progress view on it or remove it.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed, and
     * needRefreshAction decides whether the menu keeps its refresh item, which expandable
     * playlists do. All three flags travel through the saved bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Contents of the track-info dialog (id 2), filled by showTrackInfo or the lookup helpers and
     * saved across recreation, so a rotated screen shows the same text without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * starts the lookup for it, and it is parceled into the bundle so the lookup can start again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * URL that isNewTrackInfo compares against; when a live stream's URL equals it, no metadata
     * lookup is started. Declared volatile, so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed by whichever of refreshPlaylistView or onServiceConnected first finds both playlist
     * and service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager delivers only broadcasts sent inside this process; this one
        // instance registers and unregisters all four receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551939_activity_title);

        // The player controls come from a stub inflated with the music_controls layout; with
        // View.NO_ID as inflated id, the inflated root keeps whatever id its own layout gives it.
        // A stub can be inflated only once, because inflating replaces it in the hierarchy.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields that updatePlayPauseButtons reuses to toggle their
        // visibility; each listener is attached only when the layout has that view.
        if(this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if(this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        // A layout without a given control simply leaves it out; onClick tells the controls apart
        // by view id.
        ImageButton prev_button = (ImageButton) this.findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton) this.findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since this method and those reading its adapter
        // use it without a null check; fixed size tells the RecyclerView that adapter changes do
        // not alter its own size.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // True when the info dialog or an info lookup was active at save time; the load request
        // then asks for a maximum age of 0 instead of a day.
        boolean trackInfoPending = false;
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getColorScheme(this);
        }
        if(savedInstanceState != null) {
            // True means the info dialog was open when state was saved.
            this.showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML);
            this.pendingItem = savedInstanceState.getParcelable(TRACK_INFO_GETTING_TRACK_INFO);
            // A restored pendingItem means a lookup was running; the framework re-shows the
            // managed progress dialog, and onPrepareDialog starts the lookup again from this item.
            if(this.pendingItem != null)
                trackInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title text; setTrackTitle also sets statusText back to the same value.
            if(this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(ACTION_BAR_START_REFRESH_ANIM);
            this.needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if(intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // A load or expansion that outlives a recreated activity is not started twice: while the
        // manager is busy this branch only restores flags and the spinner, and the outcome arrives
        // through PlaylistManagerReceiver, registered in onStart.
        if(!Audio551939_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551939_track_types, R.array.Audio551939_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start asks for a maximum age of DateUtils.DAY_IN_MILLIS (86,400,000
                // ms); with the info dialog open or an info lookup pending at save time it asks
                // for 0.
                requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlists are built right away from the four resource arrays, using the
                // shuffle and repeat modes stored by setShuffleMode and setRepeatMode.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheFilename = "Audio551939/playlist_994360_841869_551939";
                final Playlist.PlaylistBuilder configured = builder.loadTracks(this, R.array.Audio551939_track_files, R.array.Audio551939_track_titles, R.array.Audio551939_track_descriptions, R.array.Audio551939_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = this.getShuffleMode();
                configured.repeatMode = this.getRepeatMode();
                // The playlist records this activity's class name as its owner.
                configured.ownerClassName = this.getClass().getName();
                this.playlist = configured.build();
                // The service is normally not bound yet at this point, so any auto-play request
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh create the flags are recomputed; after recreation the values restored
            // from the bundle stand.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551939_track_types, R.array.Audio551939_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if(Audio551939_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or defers it until the menu exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout); AdManager.loadAd(this, adLayout);
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tints from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * A toolbarTextColor of -1 derives the active tint from the title colour of the theme's
     * toolbar_theme; any other value is used as the active tint directly. The inactive tint comes
     * from that title colour and the active tint, and equals the active tint when the theme has no
     * toolbar_theme. Play, pause, previous, next and the three text views get the active tint,
     * while shuffle and repeat start inactive until updateShuffleIndicator or
     * updateRepeatIndicator recolour them.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        int toolbarStyle;
        if(toolbarTextColor == -1) {
            toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute is missing and -1 was passed, activeTint keeps its earlier
            // value.
            if(toolbarStyle != 0) {
                toolbarTextColor = ThemeUtils.getTitleColor(this, toolbarStyle);
                this.activeTint = ThemeUtils.getActiveColor(toolbarTextColor);
            }
        } else {
            this.activeTint = toolbarTextColor;
        }
        this.inactiveTint = this.activeTint;
        toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarStyle != 0)
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTitleColor(this, toolbarStyle), this.activeTint);

        ImageView control_button = (ImageView) this.findViewById(R.id.play);
        if(control_button != null)
            control_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        control_button = (ImageView) this.findViewById(R.id.pause);
        if(control_button != null)
            control_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        TextView track_title = (TextView) this.findViewById(R.id.track_title);
        if(track_title != null)
            track_title.setTextColor(this.activeTint);

        TextView time_current = (TextView) this.findViewById(R.id.time_current);
        if(time_current != null)
            time_current.setTextColor(this.activeTint);

        control_button = (ImageView) this.findViewById(R.id.prev);
        if(control_button != null)
            control_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        control_button = (ImageView) this.findViewById(R.id.next);
        if(control_button != null)
            control_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        control_button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(control_button != null)
            control_button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        control_button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(control_button != null)
            control_button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView time_total = (TextView) this.findViewById(R.id.time_total);
        if(time_total != null)
            time_total.setTextColor(this.activeTint);
    }

    /**
     * Called with palette colours for the toolbar; a background of -1 leaves the controls'
     * background as it is, and a title colour of -1 falls back to theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorTitle) {
        if(colorBackground != -1) {
            this.toolbarColor = colorBackground;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        this.applyToolbarColors(colorTitle);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start rebinds the two services and re-registers the four receivers that onStop
     * released. It then calls updatePlayerUi, which shows the no-track state until the player
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed, and playerConnection stores it once
            // connected; PLAYER_TYPE 0 is the same value the play button and the download
            // auto-play send.
            Intent intent = new Intent("com.mivorio.dev841869.app994360.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only in onServiceConnected, so this check covers an established
        // connection.
        if(!this.cacheBound)
            bindService(new Intent("com.mivorio.dev841869.app994360.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver field is null after onStop, which makes these blocks register each
        // receiver once per start.
        if(this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }

        if(this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev841869.app994360.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if(this.playlistReceiver == null) {
            // PLAYLIST_NOT_LOADED makes the receiver expand the playlist, and ERROR carries a
            // PlaylistStatus name.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }

        if(this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app994360.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev841869.app994360.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        // Draws the player from the service state, or the no-track state while no service is bound
        // yet.
        this.updatePlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion, SAVED asks for a load no older
     * than a day, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistExpandable) {
            AdManager.resumeAds();
            final PlaylistStatus status = Audio551939_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The scroll position, playback state and current index are written on every pause, so
     * refreshPlaylistView can scroll back to listIndex after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Loads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding; then the cache reconciliation is cancelled, both services are
     * unbound and the receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistExpandable) {
            if (!Audio551939_PlaylistManager.isSavingOrExpanding(this))
                this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            // cancel(true) may interrupt the background work, and a cancelled task does not run
            // onPostExecute, so the list is not redrawn afterwards.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindPending is cleared together with serviceBound, so the next onStart binds again. A
        // bind still pending, or one whose service went away, is released too.
        if(this.serviceBound || this.bindPending) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if(this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if(this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping these makes setTrackTitle and updatePlayerUi look the views up again, and
        // progressUpdater stops re-posting itself once it finds no seek bar.
        this.trackTitle = null;
        this.seekBar = null;
        // Also forgets a deferred spinner request.
        this.stopRefreshAnimation();
    }

    /**
     * When state is saved, onSaveInstanceState runs before this method, so clearing pendingItem
     * here does not remove it from the bundle.
     */
    @Override
    protected void onDestroy() {
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the flag stays
        // set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from its live ScrollView only while the dialog
     * shows; otherwise no offset is written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable(TRACK_INFO_GETTING_TRACK_INFO, pendingItem);
        outState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(ACTION_BAR_START_REFRESH_ANIM, startProgressWhenReady);
        outState.putBoolean(ACTION_BAR_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expansion. A playlist built without loading tracks, carrying this screen's
     * modes and owner, becomes the manager's current playlist, and the EXPAND intent names the
     * resource arrays and the file to fill and save. The spinner runs until PLAYLIST_EXPANDED, or
     * an ERROR broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551939_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same cache file name as the fixed playlist built in onCreate.
        builder.cacheFilename = "Audio551939/playlist_994360_841869_551939";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        final Playlist newPlaylist = builder.build();

        Audio551939_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551939_track_files);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551939_track_titles);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551939_track_descriptions);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551939_track_types);
        // Same file name that requestPlaylistLoad and savePlaylist send, so load, expand and save
        // all work on one file.
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551939_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved listIndex, and then honours a pending auto-play request once playlist and service both
     * exist. Example: with autoPlayTrack 3 and a stopped service, track 3 starts; with the service
     * paused on another playlist it also starts; with the service paused on this playlist or
     * playing, nothing starts. The request is cleared in every case.
     */
    private void refreshPlaylistView() {
        if(this.recycler == null)
            return;

        if(this.recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio551939);
            this.recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // getPreferences opens this activity's private file, separate from the named file getPrefs
        // uses for the modes.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Without a bound service the request stays pending for onServiceConnected.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                final Playlist current = this.audioService.getPlaylist();
                final boolean sameList = this.playlist.isSamePlaylist(current);
                if(this.audioService.isStopped()) {
                    playTrack(this.autoPlayTrack);
                } else if(this.audioService.isPaused()) {
                    // playlists are different
                    if (!sameList) {
                        playTrack(this.autoPlayTrack);
                    }
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
                return;
            }

            // The same rule as above, applied to track 0.
            if(this.autoPlayFirst) {
                final Playlist current = this.audioService.getPlaylist();
                final boolean sameList = this.playlist.isSamePlaylist(current);
                if(this.audioService.isStopped()) {
                    playTrack(0);
                } else if(this.audioService.isPaused()) {
                    // playlists are different
                    if(!sameList)
                        playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if(position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local selection, then asks the bound service to play the item found through the
     * adapter; without an adapter item or a service nothing is sent. The service gets this
     * playlist, a zero resume position and auto-resume off, and the play intent carries the index;
     * startService keeps the service running beyond its binding. Clearing trackTitle makes
     * updatePlayerUi replace the title with the service's now-playing text.
     */
    private void playTrack(final int position) {
        if(this.playlist != null)
            this.playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null)
            audioItem = adapter.getItem(position);
        if(audioItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitle = null;
            // When the connection was lost but the old service reference remains, the same intent
            // also binds again, and bindPending stops onStart from binding a second time;
            // otherwise the UI is refreshed at once.
            if(!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * A named file shared with any code that opens the same name; it holds REPEAT_MODE and
     * PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getPrefs() {return getSharedPreferences("com.mivorio.dev841869.app994360.AudioActivity", Context.MODE_PRIVATE);}

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then persists it
     * with commit, which writes synchronously. A null or empty toast, as the menu paths pass,
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if(this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * SHUFFLE reshuffles the local list, and reshuffles the service's list only when there is no
     * local list or hasSameOrder reports a different order. SEQUENTIAL only sets the mode; this
     * method does no reordering for it. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true))
                audioServicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The stored name is turned back into the enum, with OFF when nothing is stored; setRepeatMode
     * writes name(), so the two match. The fallback to the playlist, the service and OFF runs only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if(repeatMode == null) {
            if(this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if(this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if(shuffleMode == null) {
            if(this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if(this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, as with an empty
     * list), plus the playlist's playback state and index when a list exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set and is captured in refreshItem, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the stored modes each time the menu opens, so a change made
     * with the indicator buttons shows up here. Any shuffle mode other than SEQUENTIAL checks
     * "on"; a repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu sub = shuffle_mode.getSubMenu();
            if (sub != null) {
                int id = R.id.shuffle_mode_off;
                if (this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_on;
                MenuItem mode = sub.findItem(id);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu sub = repeat_mode.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items report consumption, but the shuffle entries change the mode without setting
     * consumed, and repeat entries count as consumed only with a playlist present; in those cases
     * the base class also sees the selection.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if(this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                consumed = true;
                break;
            // While a track is loaded the share text comes from the service: "listening to" with
            // the now-playing text unless it is empty or the no_track string, then the item's URL
            // when it may be shared. Otherwise the playlist's current item goes through
            // getShareText, and with nothing at all a subject from ColorUtils is used.
            case R.id.share: {
                String shareText = "";
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    final AudioItem nowPlaying = this.audioService.getCurrentItem();
                    if(nowPlaying != null && nowPlaying.isUrlShareable()) {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += nowPlaying.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorUtils.getShareSubject(this, this.accentColor));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; most UI
     * updates and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Each entry uses its group id as the action and the playlist index as its item id, which
     * onContextItemSelected decodes. The info entry (group 6) needs a real item, the ringtone
     * entry also needs telephony, and every entry from group 1 to 4 needs its feature switch.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int playlistIndex) {
        if(this.playlist == null || !this.playlist.isValidIndex(playlistIndex))
            return;

        final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);

        if(selectedAudioItem != null) {
            menu.setHeaderTitle(selectedAudioItem.title);
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(this.ringtoneEnabled && this.isPhoneAvailable())
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        if(this.notificationEnabled)
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        if(this.alarmEnabled)
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        if(this.shareEnabled)
            menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Groups 1 to 3 pass first through the system write-settings permission and then through the
     * storage permission before startSetSound runs; the other groups act on the item at the index
     * carried as item id. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int playlistIndex = item.getItemId();
        if(playlistIndex == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, playlistIndex);
                    else
                        requestWriteSettings(1, playlistIndex);
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, playlistIndex);
                    else
                        requestWriteSettings(2, playlistIndex);
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, playlistIndex);
                    else
                        requestWriteSettings(3, playlistIndex);
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                        if(selectedAudioItem != null) {
                            String shareText = this.getShareText(selectedAudioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ColorUtils.getShareSubject(this, this.accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            // Queues a download that plays the track when done. The play intent carries index,
            // player type, playlist id, manager prefix and title, plus a pending intent that
            // reloads the playlist file; the cache service receives autoPlayIntent, and without a
            // bound cache service the request goes out as a DOWNLOAD intent. Live streams and
            // items that are not downloadable are ignored.
            case 11:
                if(this.playlist != null) {
                    final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                    if(selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.streamInfo.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next();
                        // PendingIntent matching ignores extras, so with flags 0 a reused code
                        // would return an earlier pending intent still carrying its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev841869.app994360.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_MANAGER_PREFIX", Audio551939_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev841869.app994360.extra.TITLE", title);
                        Intent loadIntent = Audio551939_PlaylistManager.createLoadIntent(this, "Audio551939_playlist.json");
                        playIntent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoPlayIntent != null) {
                            if(this.cacheService != null) {
                                this.cacheService.queueDownload(selectedAudioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", selectedAudioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without auto-play, again through the bound service or a DOWNLOAD intent.
            case 12:
                if(this.playlist != null) {
                    final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                    if(selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.streamInfo.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.download(selectedAudioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", selectedAudioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                    if(selectedAudioItem != null)
                        this.cacheService.cancelDownload(selectedAudioItem.url);
                }
                break;
            case 14:
            case 15:
                this.playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays; resume position and auto-resume are reset first.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restarts a track from 0. For the track being played, the service seeks and the
            // cached position is cleared; for any other track, only the cached position is
            // cleared, which needs the cache service. Rows are redrawn only when something was
            // reset.
            case 18: {
                boolean restartedCurrentTrack = false;
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null)
                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(playlistIndex), 0);
                        restartedCurrentTrack = true;
                    } else {
                        if(this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(playlistIndex), 0);
                            restartedCurrentTrack = true;
                        }
                    }

                    if(restartedCurrentTrack) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound service or a DELETE intent.
            case 19:
                if(this.playlist != null) {
                    final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                    if(selectedAudioItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteDownload(selectedAudioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev841869.app994360.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev841869.app994360.extra.FROM_URI", selectedAudioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the lookup for pendingItem.
            case 6:
                if(this.playlist != null) {
                    final AudioItem selectedAudioItem = this.playlist.getItem(playlistIndex);
                    if(selectedAudioItem != null) {
                        selectedAudioItem.streamInfo.isLiveStream();
                        this.pendingItem = selectedAudioItem;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then runs the storage-permission step. Without the permission it either
     * shows a rationale first or asks directly, using the ringtone type as request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm. With
     * the permission it starts at once and clears the pending pair.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        this.pendingRequest = ringtoneType;
        this.pendingTrack = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK gives up the request; OK asks the system for
                        // the permission with the stored type as request code.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551939.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
        } else {
            switch(ringtoneType) {
                case 1:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener okButtonListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okButtonListener).setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults array, as when the request is interrupted, starts nothing; the pending
     * pair is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Opens the system screen where the user lets this package change settings; request code 50
     * brings the outcome to onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        this.pendingRequest = ringtoneType;
        this.pendingTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev841869.app994360"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) this permission does not exist, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        return true;
    }

    /**
     * Called with a lookup's result. The task and pendingItem are cleared at once, and the dialog
     * work is posted to the handler: remove the progress dialog, fill the fields, open dialog 2
     * scrolled to the top. Example: item "Radio" with song "Tune" gets a title of "Radio", two
     * line separators and "Tune". Artist, album and year are always empty on this path, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem selectedAudioItem, final ResolvedItem metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ResolvedItem.empty() marks a failed or skipped lookup; in that case only the
                    // item title and description are shown.
                    if(metadata != null && metadata != ResolvedItem.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = selectedAudioItem.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = selectedAudioItem.title;
                        final StringBuilder shoutcastStatusBuilder = new StringBuilder();
                        // Five lines: online when streamStatus is non-zero, current and unique
                        // listeners, peak, maximum, and bitrate.
                        shoutcastStatusBuilder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastStatusBuilder.toString();
                    } else {
                        trackInfoTitle = selectedAudioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(selectedAudioItem.url);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml; onPrepareDialog uses it to skip
     * metadata lookups for that URL.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Called by the track-info helpers when a lookup ends. Like showTrackInfo it drops the
     * finished lookup, and the dialog opens scrolled to the top.
     */
    void resetTrackInfo() {
        this.currentTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Turns track-info fields left null into empty text.
     */
    void fillTrackInfoFields() {
        if(trackInfoTitle == null) trackInfoTitle = "";
        if(trackInfoArtist == null) trackInfoArtist = "";
        if(trackInfoAlbum == null) trackInfoAlbum = "";
        if(trackInfoYear == null) trackInfoYear = "";
        if(trackInfoShoutcast == null) trackInfoShoutcast = "";
        if(trackInfoDescription == null) trackInfoDescription = "";
    }

    /**
     * Refills dialog 2 from the fields when its view exists, with the code onPrepareDialog uses.
     */
    void updateTrackInfoDialog() {
        if(this.trackInfoView != null)
            onPrepareDialog(2, null);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog fills the
     * dialog on every showDialog. Dialog 2 keeps its view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK and cancel clear showingTrackInfo; dialog 3 shows progress
     * while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The dialog argument is null when updateTrackInfoDialog calls this to refill dialog 2, so
        // the base class is called only with a real dialog.
        if(dialog != null) super.onPrepareDialog(id, dialog);

        switch(id) {
            case 3:
                // Chooses the lookup for the pending item. Live streams get a metadata lookup
                // unless their URL is the one in lastBadHtml, in which case the dialog opens with
                // only title and description; other items are read from the app's assets or from
                // their URL. Each task gets a listener built with this activity and the item.
                final AudioItem audioItem = this.pendingItem;
                if(audioItem != null) {
                    if(audioItem.streamInfo.isLiveStream()) {
                        if(isNewTrackInfo(audioItem.url)) {
                            this.pendingItem = audioItem;
                            final MetadataLoadTask metadataTask = new MetadataLoadTask(new AudioItemLoadListener(this, audioItem));
                            this.currentTask = metadataTask;
                            metadataTask.execute(new String[] { audioItem.url });
                        } else
                            this.showTrackInfo(audioItem, ResolvedItem.empty());
                    } else {
                        this.pendingItem = audioItem;
                        final TrackInfoListener callback = new AudioItemTrackInfoListener(this, audioItem);
                        if(audioItem.isAsset()) {
                            final AssetLoadTask assetTask = new AssetLoadTask(callback);
                            this.currentTask = assetTask;

                            try {
                                final String path = audioItem.url;
                                // A dialog restored before the list is back takes the manager's list.
                                final Playlist folderList = this.playlist != null ? this.playlist : Audio551939_PlaylistManager.getCurrentPlaylist();
                                final String folder = folderList != null ? folderList.folder : null;
                                // Asset paths are joined to the playlist folder: folder "tracks"
                                // and url "a.mp3" give "tracks/a.mp3", while a null or empty
                                // folder gives "a.mp3".
                                final String uri = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(uri) });
                            } catch(IOException ee) {
                                ee.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new AudioItemDialogTask(this, audioItem));
                                }
                            }
                        } else {
                            final StreamLoadTask streamTask = new StreamLoadTask(callback);
                            this.currentTask = streamTask;
                            streamTask.execute(new String[] { audioItem.url });
                        }
                    }
                } else if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            // Dialog 2 is filled only while it is meant to show. Each section, with its heading
            // and rule, is hidden when its text is null or empty, and an empty title shows
            // track_has_no_title instead.
            case 2:
                if(!this.showingTrackInfo || this.trackInfoView == null)
                    return;
                final TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        title.setText(this.trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out; it is applied only in this branch, when there is a
                        // description.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the settings screen, request 50 moves on to the storage step when writing is now
        // allowed and a request is still pending; otherwise the pending pair is dropped. Other
        // request codes only reach the base class.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(this.pendingRequest != -1 && this.pendingTrack != -1) {
                    setRingtoneWithPermission(this.pendingRequest, this.pendingTrack);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
     * telephony, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index and item, a
     * non-live item and, for ringtones, telephony; each failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetSound(final int position, final int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                final AudioItem selectedAudioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if(selectedAudioItem != null) {
                    if (selectedAudioItem.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; callers pass only those three, and
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds the body of the listening_to string: the title, followed in parentheses by whichever
     * of composer, conductor and artist are present, in that order, then the URL when the item
     * allows sharing it. Example: title "Song", composer "Ann", no conductor and artist "Bob" give
     * "Song (Ann, Bob)". Without a title only the URL is used, and a null item gives an empty
     * body.
     */
    private String getShareText(final AudioItem audioItem) {
        String listening_to = "";
        if(audioItem != null) {
            final String title = audioItem.title;
            if(title != null && title.length() > 0) {
                listening_to = title;
                String composer = audioItem.composer;
                String conductor = audioItem.conductor;
                String artist = audioItem.artist;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasConductor = conductor != null && conductor.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if(hasComposer || hasConductor || hasArtist) {
                    listening_to += " (";
                    if(hasComposer) {
                        listening_to += composer;
                        if(hasConductor) {
                            listening_to += ", " + conductor;
                        }
                        if(hasArtist) {
                            listening_to += ", " + artist;
                        }
                    } else if(hasConductor) {
                        listening_to += conductor;
                        if(hasArtist) {
                            listening_to += ", " + artist;
                        }
                    } else if(hasArtist) {
                        listening_to += artist;
                    }
                    listening_to += ")";
                }
                if(audioItem.isUrlShareable())
                    listening_to = (listening_to.length() > 0 ? listening_to + " " : listening_to) + audioItem.url;
            } else {
                String url = audioItem.url;
                if(url != null && url.length() > 0)
                    listening_to = audioItem.url;
            }
        }

        return getString(R.string.listening_to, listening_to);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this playlist;
     * otherwise they move the local selection and redraw the rows without playing. The shuffle
     * button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null)
            return;

        int id = view.getId();
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                this.playlist.moveToPrevious();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            switch(this.getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * On connect the service is fetched from the LocalBinder, the UI is refreshed, and the blink
     * starts if this playlist is paused. The lists are then reconciled: a service without tracks
     * gets this playlist, and a service holding the same playlist gives its instance to this
     * screen and the adapter, so both work on one object. Finally a pending auto-play request is
     * carried out and the indicators are updated.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                if (audioList == null || audioList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioList)) {
                    playlist = audioList;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if(playlistAdapter != null)
                        playlistAdapter.setPlaylist(audioList);
                }

                // Example: autoPlayTrack 2 with the service stopped plays track 2; paused on
                // another playlist it also plays; paused on this one or playing, it leaves
                // playback alone. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    // The rule of refreshPlaylistView: a playing service is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioList)))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateControls();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only serviceBound changes; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared cache file, mergeAndDelete is called
     * with the file named after this screen, and CacheSyncTask reconciles this playlist's entries
     * in the background.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551939_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551939.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so playback
     * started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev841869.app994360.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.STATE");
                intent.getIntExtra("com.mivorio.dev841869.app994360.extra.PLAYER_TYPE", 0);
                // Preparing resets progress and shows the pause button, Playing reloads the whole
                // player UI, Paused starts the time blink, and Stopped resets progress and clears
                // a real title; every state change redraws the rows.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar, so it may need looking up again here.
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev841869.app994360.broadcast.POSITION_CHANGED".equals(action)) {
                // The position feeds both the seek bar and the elapsed-time text, and is ignored
                // while there is no seek bar.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev841869.app994360.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev841869.app994360.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and the title shows
                // something other than no_track, new text blanks it.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev841869.app994360.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev841869.app994360.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev841869.app994360.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = this.audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.resetComparison();
                // When the service's list equals this screen's, the index check is skipped; when
                // it is another playlist altogether, the method returns and the service keeps its
                // list.
                if(!audioPlaylist.isEqualTo(this.playlist)) {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // verify the currently playing track number is correct, if not try to find it
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    // The current index is kept while it still points at the service's item;
                    // otherwise the new list is searched by item, then by URL. Example: the
                    // service plays item X at index 4 and the new list has X at 6, so the new
                    // list's index becomes 6; if X is missing, the new list's index is left as it
                    // was.
                    if(currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        final AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        currentTrack = -1;
                        if(currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentAudioItem);
                            if(currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUrl(currentAudioItem.url);
                        }
                    }
                    if(newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, hand it to the
     * service through syncServicePlaylist, and redraw the list and indicators; LOADED also saves
     * the list and refreshes the player UI, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service is bound and has no
                // list or holds the same playlist as the old local one, in which case the new list
                // is handed to the service again after syncing.
                boolean isCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist foundPlaylist = Audio551939_PlaylistManager.getCurrentPlaylist();
                if(foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateControls();
                    savePlaylist();

                    if(isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();

                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist foundPlaylist = Audio551939_PlaylistManager.getCurrentPlaylist();
                if(foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateControls();

                    if(isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String type = intent.getStringExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.STATUS");
                if(type != null) {
                    switch(PlaylistStatus.valueOf(type)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev841869.app994360.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev841869.app994360.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services directly. For
     * each tracked URL it checks that entries marked downloaded still have their file while
     * caching is on, marks PLAYING or STREAMING entries of other items STOPPED, and sets the
     * service's current item to playing, streaming or paused. It returns whether any entry
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551939 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean wasChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean saveCachedFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isInUse = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is AudioItem.empty() and
                    // isInUse is false, so no item here is treated as playing.
                    final AudioItem nowPlaying = isInUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        final String url = audioItem.url;

                        final boolean isThisPlaying = audioItem.isSameItem(nowPlaying);
                        if (activity.cacheService.isTracked(url)) {
                            final CacheItem item = activity.cacheService.getCacheItem(url);
                            // Example: with caching off, every entry marked downloaded is reset;
                            // with caching on, an entry is reset only when its local file name is
                            // empty or the file is gone.
                            if (item.downloaded) {
                                boolean keepFile = saveCachedFiles;
                                if (keepFile) {
                                    boolean hasFile = false;
                                    if (item.localFileName != null && item.localFileName.length() > 0) {
                                        final String filePath = activity.cacheService.getFilePath(item.localFileName);
                                        final File cacheFile = new File(filePath);
                                        hasFile = cacheFile.exists();
                                    }
                                    keepFile = hasFile;
                                }

                                if (!keepFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    wasChanged = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                boolean hasFile = false;
                                boolean keepFile = saveCachedFiles;
                                if (keepFile) {
                                    if (item.localFileName != null && item.localFileName.length() > 0) {
                                        final String filePath = activity.cacheService.getFilePath(item.localFileName);
                                        final File cacheFile = new File(filePath);
                                        hasFile = cacheFile.exists();
                                    }
                                    keepFile = hasFile;
                                }

                                if (keepFile) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                wasChanged = true;
                            }

                            // The status is read from the CacheItem fetched at the start of this
                            // iteration.
                            final CacheItem.Status status = item.status;

                            // With autoDownload, a queued remote non-live item is queued
                            // again. A PLAYING or STREAMING entry that is not the current track of
                            // this playlist is marked STOPPED.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream())
                                    activity.cacheService.download(audioItem.url);
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isInUse || !isThisPlaying)) {
                                activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                wasChanged = true;
                            }
                        }

                        // Only the service's current item of this playlist gets its status set; a
                        // stopped service leaves it unchanged.
                        if (!isThisPlaying || !isInUse)
                            continue;

                        if (activity.audioService.isPlaying()) {
                            CacheItem.Status cacheStatus = CacheItem.Status.PLAYING;
                            if (activity.audioService.isStreaming()) {
                                cacheStatus = CacheItem.Status.STREAMING;
                            }
                            activity.cacheService.setStatus(url, cacheStatus);
                            wasChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                            wasChanged = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and no playing marks are
                    // touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                boolean keepFile = saveCachedFiles;
                                if (keepFile) {
                                    boolean hasFile = false;
                                    if (item.localFileName != null && item.localFileName.length() > 0) {
                                        final String filePath = activity.cacheService.getFilePath(item.localFileName);
                                        final File cacheFile = new File(filePath);
                                        hasFile = cacheFile.exists();
                                    }
                                    keepFile = hasFile;
                                }

                                if (!keepFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    wasChanged = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                boolean hasFile = false;
                                boolean keepFile = saveCachedFiles;
                                if (keepFile) {
                                    if (item.localFileName != null && item.localFileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(item.localFileName);
                                        final File cacheFile = new File(filePath);
                                        hasFile = cacheFile.exists();
                                    }
                                    keepFile = hasFile;
                                }

                                if (keepFile) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                wasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Returned boxed, since the raw AsyncTask type passes results as Object.
            return new Boolean(wasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean wasChanged = (Boolean) result;
            // Redraws the rows only when the task was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && wasChanged) {
                if (activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible; starting from false,
     * the first tick hides it. stopBlink stops the timer and leaves the text visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With the menu present the refresh item shows a progress view; otherwise the request is
     * remembered and onCreateOptionsMenu starts it. The flag is saved in the bundle, so a pending
     * spinner survives rotation.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.action_refresh_progress);
            this.startProgressWhenReady = false;
        } else
            this.startProgressWhenReady = true;
    }

    /**
     * Clears the progress view and any deferred request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null)
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        this.startProgressWhenReady = false;
    }

    /**
     * Without a seek bar nothing happens, and when the service does not play this playlist every
     * control is reset to the no-track state. Otherwise the bar takes the track length as maximum,
     * and the title takes the now-playing text when the view is not cached, no text is set, or it
     * shows no_track. Position and length texts show "0:00" for -1, and progressUpdater is
     * scheduled while playing.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean currentPlaylistPlaying = this.audioService != null && this.isPlayingCurrentPlaylist();
            if (!currentPlaylistPlaying) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            this.seekBar.setEnabled(true);

            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());

                if (this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    setTrackTitle(this.audioService.getNowPlayingText());

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormatter.format(duration));
                } else {
                    setTimeTotal("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // progressUpdater then re-posts itself every second while the service plays.
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only when this playlist is the one playing; the
            // elapsed-time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        Audio551939.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The receiver handles the answer: PLAYLIST_LOADED installs the list, PLAYLIST_NOT_LOADED
     * starts an expansion. The age limit travels as MAX_AGE_MILLISECS, for example
     * DateUtils.DAY_IN_MILLIS from onRestart.
     */
    private void requestPlaylistLoad(long maxExpandAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.LOAD", null, this, Audio551939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551939_playlist.json");
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandAgeMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list to save goes through setCurrentPlaylist,
     * which is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev841869.app994360.Audio551939.PlaylistManager.action.SAVE", null, this, Audio551939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev841869.app994360.PlaylistManager.extra.FILENAME", "Audio551939_playlist.json");
        Audio551939_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateControls() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stops when the service or the seek bar is gone, or once playback ends; a position of -1
     * shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService == null)
                return;
            if(seekBar == null)
                return;

            int seekPosition = audioService.getCurrentPosition();
            if(seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                Audio551939.this.setTimeCurrent(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setTimeCurrent("0:00");
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(Audio551939.this.progressUpdater, 1000);
            }
        }
    };

    /**
     * The pause button shows only when the service plays and holds this playlist; when both
     * buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if(this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if(this.playButton != null) {
            if(isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if(this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if(this.pauseButton != null) {
            if(isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, tinted
     * active and inactive respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so repeated taps replace its text rather than queue new toasts; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if(text == null || text.length() == 0)
            return;

        if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Looked up lazily by the setters below and then reused; trackTitle is dropped in onStop and
     * playTrack so it is looked up again.
     */
    private TextView timeTotal;
    private TextView timeCurrent;
    private TextView trackTitle;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTimeTotal(String text) {
        if(this.timeTotal == null)
            this.timeTotal = (TextView) this.findViewById(R.id.time_total);

        if(this.timeTotal != null)
            this.timeTotal.setText(text);
    }

    private void setTimeCurrent(String text) {
        if(this.timeCurrent == null)
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);

        if(this.timeCurrent != null)
            this.timeCurrent.setText(text);
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitle == null)
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);

        if(this.trackTitle != null)
            this.trackTitle.setText(text);
    }

    /**
     * Set by updatePlayerUi, dropped in onStop, and read by the service receiver and
     * progressUpdater.
     */
    private SeekBar seekBar;

    /**
     * Does nothing until the elapsed-time view has been looked up, because both the timer stop and
     * the visibility reset sit behind that check.
     */
    private void stopBlink() {
        if(this.blinkTimer != null && this.timeCurrent != null) {
            this.blinkTimer.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio551939_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An empty override without a super call, so the base class's handling of the leave hint does
     * not run.
     */
    @Override
    protected void onUserLeaveHint() {

    }
}
