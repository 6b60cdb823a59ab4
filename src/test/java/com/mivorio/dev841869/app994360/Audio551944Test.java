/*
 * Robolectric tests that drive the Audio551944 screen through a shared Host: opening and closing
 * it, tapping rows, clicking controls and menus, and choosing context-menu items. The tests check
 * what happens through the broadcasts the playlist manager sends, the state of the AudioService,
 * the track-info dialogs, and the saved playlist file. Each test opens screens with open, which
 * records their controllers so that @After can tear them down. Actions call host.settle (or
 * Host.waitFor for background work) before asserting. heard both returns and clears the recorded
 * broadcasts, so each assertion covers only what happened since the previous call.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The third section screen, its playlist manager and its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio551944Test {
    /**
     * Action prefix of the manager's broadcasts and intents; listen appends "broadcast." and the
     * name to it.
     */
    private static final String MANAGER = "com.mivorio.dev841869.app994360.Audio551944.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev841869.app994360.PlaylistManager.extra.";
    /**
     * Titles of the feed's four rows in order; row 3 is the live stream.
     */
    private static final String ROWS = "Evening Tone, Story The Fox, Story The Lighthouse, Live Radio";

    private final Host host = new Host();
    /**
     * The service comes from the same host that launches the screens, so taps on any screen drive
     * this one service.
     */
    private final AudioService service = host.audio();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Audio551944 screen;

    @After
    public void closeScreens() {
        // Any screen still open is torn down in the same order a real exit would use, so nothing
        // leaks into the next test.
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> cls) {
        ActivityController<T> c = host.launch(cls);
        opened.add(c);
        return c.get();
    }

    private void open() {
        screen = open(Audio551944.class);
    }

    /** Closes the screen as the back key does. */
    private void close() {
        // Removing the controller from the list stops @After from destroying it a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        host.settle();
    }

    /** Records the manager's broadcasts, by name and status. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The added 10 skips "broadcast.", so an action ending in
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private String heard() {
        String s = broadcasts.toString();
        broadcasts.clear();
        return s;
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // A manual measure and layout is needed for RecyclerView to create holders; the 4000-pixel
        // height lays out all four rows, so findViewHolderForAdapterPosition does not return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) rows(screen).getAdapter()).getItem(row);
    }

    private String titles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rows(screen).getAdapter().getItemCount(); i++)
            t.add(item(i).title);
        return String.join(", ", t);
    }

    private void tap(Activity a, int row) {
        rows(a).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu item of the group. */
    private void pick(int row, int group) {
        // ContextMenuBuilder collects the items the holder's context-menu listener adds, just as a
        // real long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Every item of the group is handed to the screen; the adapter adds one item per group and
        // row, so a single action runs.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                screen.onContextItemSelected(menu.getItem(i));
    }

    private void askInfo(int row) {
        // Group 6 is not one of the adapter's groups, so the screen's ContextMenuListener adds
        // this info item.
        pick(row, 6);
    }

    /**
     * Waits for the info dialog that follows the progress dialog. (Robolectric's removeDialog
     * leaves the progress dialog shown, and its showDialog doesn't prepare a dialog it showed
     * before: each test shows the info dialog's first contents only.)
     */
    private Dialog infoDialog() {
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The info dialog counts as shown once the latest dialog is no longer the progress dialog
        // captured just before.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** A section's text, or "" when the section is hidden. */
    private static String section(Dialog d, int id) {
        TextView t = d.findViewById(id);
        // A hidden section reads as "", so a missing tag can be compared with an empty string.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void opensWithTheFeedExpandedByItsOwnManager() {
        listen();
        open();
        assertEquals("Audio 551944", screen.getTitle().toString());
        assertEquals(ROWS, titles());
        // With no saved file, the first open reports NOT_FOUND, then builds the list from the feed
        // and saves it.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard());
        assertEquals(PlaylistStatus.SAVED, Audio551944_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio551944_playlist.json").exists());
        // The manager's playlist id is the screen's class name.
        assertEquals(Audio551944.class.getName(), Audio551944_PlaylistManager.getCurrentPlaylist().id);
        assertEquals("No track", text(R.id.track_title));

        // Closed, it saves its list; opened again, it takes the saved list from its manager.
        close();
        assertEquals("[PLAYLIST_SAVED]", heard());
        open();
        // On reopening, the saved file is loaded rather than expanded again, and then saved once
        // more.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard());
        assertEquals(ROWS, titles());

        // Refresh expands the feed again; the spinner stops with the result.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard());
        // A null action view means the refresh spinner has been removed.
        assertNull(refresh.getActionView());
        assertEquals(ROWS, titles());
    }

    @Test
    public void playsAndFollowsControlsAndMenus() {
        open();
        // Row 1 is "Story The Fox", the second title in ROWS.
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Story The Fox", service.getCurrentItem().title);
        assertEquals(Audio551944.class.getName(), service.getPlaylist().id);
        assertEquals("Story The Fox", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next moves to the following row's track.
        click(R.id.next);
        assertEquals("Story The Lighthouse", service.getCurrentItem().title);
        assertEquals("Story The Lighthouse", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Download and play while another section plays: the service gets this list from its manager. */
    @Test
    public void downloadAndPlayLoadsTheListThroughItsManager() {
        // Another section's list is playing first, so the service's playlist is not this screen's
        // when the download starts.
        tap(open(Audio551942.class), 0);
        assertEquals("Soft Chime", service.getCurrentItem().title);
        open();
        listen();
        // Group 11 is the adapter's download-and-play item, which is added only for downloadable
        // tracks.
        pick(1, 11);
        host.settle();
        // Polling is needed because the track switches only after background work finishes.
        Host.waitFor(() -> "Story The Fox".equals(service.getCurrentItem().title));
        host.settle();
        // The manager loads the saved list rather than expanding the feed.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard());
        assertEquals(Audio551944.class.getName(), service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Story The Fox", text(R.id.track_title));
    }

    @Test
    public void liveStatusComesFromTheStatusPage() {
        open();
        askInfo(3);
        // The live row uses MetadataLoadTask instead of reading file tags.
        assertTrue(screen.currentTask instanceof MetadataLoadTask);
        Dialog d = infoDialog();
        assertTrue(section(d, R.id.title_text).startsWith("Live Radio\n\nLive Radio - "));
        String status = section(d, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online.\nListeners: "));
        assertTrue(status, status.endsWith("\nMaximum listeners: 32\nBitrate: 128 kbps"));
        assertEquals("The server's live stream.", section(d, R.id.description_text));
        assertEquals("", section(d, R.id.artist_text));
        // A successful status lookup does not record the url as bad.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void episodeTagsShowInTheInfoDialog() {
        open();
        String url = item(1).url;
        // The shadow retriever keys tags by url, so StreamLoadTask's setDataSource on this url
        // reads these values.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Teller");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stories");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        askInfo(1);
        assertTrue(screen.currentTask instanceof StreamLoadTask);
        Dialog d = infoDialog();
        assertEquals("Story The Fox", section(d, R.id.title_text));
        assertEquals("Ann Teller", section(d, R.id.artist_text));
        assertEquals("Stories", section(d, R.id.album_text));
        assertEquals("2024", section(d, R.id.year_text));
        assertEquals("", section(d, R.id.shoutcast_text));
        assertEquals("Episode 1 of 2 in the stories feed", section(d, R.id.description_text));
        // Showing the dialog clears both the running task and the pending item.
        assertNull(screen.currentTask);
        assertNull(screen.pendingItem);
        d.dismiss();

        // Tags that can't be read leave the title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        askInfo(2);
        d = infoDialog();
        assertEquals("Story The Lighthouse", section(d, R.id.title_text));
        assertEquals("", section(d, R.id.artist_text));
        assertEquals("", section(d, R.id.year_text));
        assertEquals("Episode 2 of 2 in the stories feed", section(d, R.id.description_text));
    }

    @Test
    public void liveLookupCanBeCancelledAndAFailedOneIsNotRepeated() throws Exception {
        open();
        // A status server that answers late, then with an error status.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 503 status with a length of -1 sends an error status and no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            item(3).url = "http://localhost:" + failing.getAddress().getPort() + "/stream";
            // Cancelling the progress dialog drops the lookup: no info dialog follows.
            askInfo(3);
            // The task is kept here because the screen clears its field on cancel.
            final TrackInfoTask cancelled = screen.currentTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            Host.idle();
            answer.countDown();
            // The test waits for the background work to finish; a cancelled AsyncTask skips
            // onPostExecute, which is why no info dialog follows.
            Host.waitFor(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(cancelled.isCancelled());
            assertNull(screen.currentTask);
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(screen.showingTrackInfo);

            // The error status is not remembered: the server is asked again next time.
            for (int i = 0; i < 2; i++) {
                askInfo(3);
                assertTrue(screen.currentTask instanceof MetadataLoadTask);
                infoDialog().dismiss();
                assertNull(screen.lastBadHtml);
            }
        } finally {
            answer.countDown();
            failing.stop(0);
        }

        // An unreachable server is: the second time no lookup starts (Audio551944_AudioItemDialogTask).
        int closed;
        // A socket is opened and closed at once to get a port on which nothing listens, so
        // connecting to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String url = "http://localhost:" + closed + "/stream";
        item(3).url = url;
        askInfo(3);
        assertTrue(screen.currentTask instanceof MetadataLoadTask);
        Dialog d = infoDialog();
        // The unreachable url is remembered in lastBadHtml.
        assertEquals(url, screen.lastBadHtml);
        assertEquals("Live Radio", section(d, R.id.title_text));
        assertEquals("", section(d, R.id.shoutcast_text));
        d.dismiss();
        askInfo(3);
        // On the second request no task is started; the dialog is shown straight away without live
        // status.
        assertNull(screen.currentTask);
        d = infoDialog();
        assertEquals("Live Radio", section(d, R.id.title_text));
        assertEquals("The server's live stream.", section(d, R.id.description_text));
        assertEquals("", section(d, R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsErrorToast() {
        open();
        // An asset name that does not exist makes the tag lookup fail before any dialog is shown.
        item(0).url = "no_such_tone.wav";
        askInfo(0);
        Host.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(screen.currentTask);
        assertNull(screen.pendingItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void managerRebuildsStaleListsAndReportsBadRequests() throws Exception {
        listen();
        open();
        close();
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio551944_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The timestamp is moved two days (172800000 ms) into the past, beyond the one-day
        // freshness limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        byte[] stale = json.toString().getBytes("UTF-8");
        Files.write(saved.toPath(), stale);

        // A list saved more than a day ago is rebuilt from the feed.
        heard();
        open();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard());
        assertEquals(ROWS, titles());
        // So is one that can't be read.
        close();
        // Truncated JSON cannot be parsed, so the load reports ERROR_LOADING and the list is
        // rebuilt.
        Files.write(saved.toPath(), "{\"id\":".getBytes("UTF-8"));
        heard();
        open();
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard());
        assertEquals(ROWS, titles());

        // The load intent of a pending play takes the saved list whatever its age.
        Files.write(saved.toPath(), stale);
        // The manager's in-memory list is cleared so that the load really reads the file.
        Audio551944_PlaylistManager.setCurrentPlaylist(null);
        // A load intent accepts the stale file, and its status is FRESH.
        host.run(Audio551944_PlaylistManager.createLoadIntent(screen, "Audio551944_playlist.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(PlaylistStatus.FRESH, Audio551944_PlaylistManager.readStatus(screen));
        assertEquals(4, Audio551944_PlaylistManager.getCurrentPlaylist().size());

        // Requests it can't carry out are reported with their status.
        heard();
        Audio551944_PlaylistManager.setCurrentPlaylist(null);
        // A bare LOAD, a bare EXPAND and a SAVE with no current list each end in an ERROR
        // broadcast that carries the matching status.
        host.run(new Intent(MANAGER + "action.LOAD", null, screen, Audio551944_PlaylistManager.class));
        host.run(new Intent(MANAGER + "action.EXPAND", null, screen, Audio551944_PlaylistManager.class));
        host.run(new Intent(MANAGER + "action.SAVE", null, screen, Audio551944_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio551944_playlist.json"));
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", heard());
    }
}
