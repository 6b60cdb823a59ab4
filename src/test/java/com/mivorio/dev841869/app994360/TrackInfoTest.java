/*
 * Checks the track-info flow of Audio551939 and Audio551942. Picking a row's group 6 entry shows a
 * progress dialog while a TrackInfoTask reads tags or a live stream's status page, then dialog 2
 * lists the sections found. Tags come from Robolectric's ShadowMediaMetadataRetriever, and status
 * pages come from Page, a local HttpServer whose reply a latch can hold back so a test can cancel
 * the lookup mid-flight. The screens' currentTask, lastBadHtml and showingTrackInfo fields are
 * read directly. They show that a cancelled or failed lookup leaves no task behind, and that a
 * dead status url is remembered and skipped.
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
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new instance per test method, so every test gets its own Host.
     */
    private final Host host = new Host();

    /** Long-presses a row and picks "Track info" from the menu the row builds. */
    private static void trackInfo(Activity a, int row) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // Scrolling and idling creates the view holder; findViewHolderForAdapterPosition gives
        // null for a row never laid out.
        rv.scrollToPosition(row);
        Host.idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        rv.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                // Hands the entry straight to the activity, as the framework does on a tap,
                // without showing the menu.
                a.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    private static AudioItem item(Activity a, int row) {
        // Tests assign to the returned item's url before opening track info, and the lookup then
        // uses that url.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /**
     * Waits for dialog 2 and returns its shown sections, one "id-name=text" each. Android prepares
     * a managed dialog on every showDialog, Robolectric only when it creates it: the dialog is
     * prepared here again as the platform would have.
     */
    private static String infoDialog(Activity a) {
        // Waiting for a showing AlertDialog skips past the progress dialog shown first.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the two screen classes are handled; any other activity fails the cast.
        if (a instanceof Audio551939)
            ((Audio551939) a).onPrepareDialog(2, d);
        else
            ((Audio551942) a).onPrepareDialog(2, d);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView t = d.findViewById(id);
            // Hidden sections are left out, so the result lists exactly the visible ones in this
            // fixed order, e.g. an asset without tags gives only title_text and description_text.
            if (t.getVisibility() == View.VISIBLE)
                shown.append(d.getContext().getResources().getResourceEntryName(id)).append('=').append(t.getText()).append('\n');
        }
        return shown.toString();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The item title over the song now playing, the station block, then the description. */
    private static void assertLive(String shown) {
        // The listener count changes, so it is left open; the maximum and bitrate lines are
        // checked exactly.
        assertTrue(shown, shown.startsWith("title_text=Live Radio\n\nLive Radio - "));
        assertTrue(shown, shown.contains("shoutcast_text=The stream is online.\nListeners: "));
        assertTrue(shown, shown.contains("Maximum listeners: 32\nBitrate: 128 kbps\n"));
        assertTrue(shown, shown.endsWith("description_text=The server's live stream.\n"));
    }

    @Test
    public void liveStreamInfo39() {
        Audio551939 a = host.launch(Audio551939.class).get();
        trackInfo(a, 2);
        // Right after the pick only the progress dialog shows; the info dialog follows the
        // background lookup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertLive(infoDialog(a));
        // A good lookup leaves no dialog 3 registered and records no bad url.
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(a.lastBadHtml);
    }

    @Test
    public void liveStreamInfo42() {
        Audio551942 a = host.launch(Audio551942.class).get();
        trackInfo(a, 3);
        assertLive(infoDialog(a));
    }

    /** Registers tags for the screen's asset (keyed by the descriptor's offset) and for a remote file. */
    private static void tags(Activity a, String asset, String remote) throws Exception {
        long offset;
        try (AssetFileDescriptor afd = a.getAssets().openFd(asset)) {
            offset = afd.getStartOffset();
        }
        // The retriever gets the asset as a file descriptor plus start offset; the transform turns
        // that into the key "asset@<offset>", so tags registered under the asset's real offset are
        // found when the screen opens the same asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Remote tags are keyed by the url itself.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sea");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    }

    @Test
    public void assetAndRemoteTags39() throws Exception {
        Audio551939 a = host.launch(Audio551939.class).get();
        tags(a, "Audio551939/morning_bell.wav", "http://localhost:8089/audio/harbor_waves.wav");
        trackInfo(a, 0);
        assertEquals("title_text=Morning Bell\nartist_text=Bell Choir\nalbum_text=Tones\nyear_text=2019\n"
                + "description_text=A bell tone shipped with the app.\n", infoDialog(a));
        pressOk();
        // After OK, showingTrackInfo is false again, so the next pick may open a new dialog.
        assertFalse(a.showingTrackInfo);
        trackInfo(a, 1);
        assertEquals("title_text=Harbor Waves\nartist_text=Sea\nalbum_text=Coast\nyear_text=2021\n"
                + "description_text=A sound file downloaded from the server.\n", infoDialog(a));
    }

    @Test
    public void assetAndRemoteTags42() throws Exception {
        Audio551942 a = host.launch(Audio551942.class).get();
        tags(a, "Audio551942/soft_chime.wav", "http://localhost:8089/audio/city_night.wav");
        trackInfo(a, 2);
        assertEquals("title_text=City Night\nartist_text=Sea\nalbum_text=Coast\nyear_text=2021\n"
                + "description_text=Another sound file downloaded from the server.\n", infoDialog(a));
        pressOk();
        trackInfo(a, 0);
        assertEquals("title_text=Soft Chime\nartist_text=Bell Choir\nalbum_text=Tones\nyear_text=2019\n"
                + "description_text=A chime shipped with the app.\n", infoDialog(a));
    }

    private static final String BASIC_LIVE = "title_text=Live Radio\ndescription_text=The server's live stream.\n";

    @Test
    public void failedLookups39() {
        Audio551939 a = host.launch(Audio551939.class).get();
        // An asset that can't be opened: title and description only.
        item(a, 0).url = "missing.wav";
        trackInfo(a, 0);
        assertEquals("title_text=Morning Bell\ndescription_text=A bell tone shipped with the app.\n", infoDialog(a));
        pressOk();
        // A remote file whose tags can't be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(a, 1).url), new IllegalArgumentException());
        trackInfo(a, 1);
        assertEquals("title_text=Harbor Waves\ndescription_text=A sound file downloaded from the server.\n", infoDialog(a));
        pressOk();
        // A live stream whose status page is unreachable, then skipped the next time.
        String dead = item(a, 2).url = "http://localhost:1/stream";
        trackInfo(a, 2);
        assertEquals(BASIC_LIVE, infoDialog(a));
        assertEquals(dead, a.lastBadHtml);
        pressOk();
        trackInfo(a, 2);
        assertNull(a.currentTask);
        assertEquals(BASIC_LIVE, infoDialog(a));
    }

    @Test
    public void failedLookups42() {
        Audio551942 a = host.launch(Audio551942.class).get();
        String dead = item(a, 3).url = "http://localhost:1/stream";
        trackInfo(a, 3);
        assertEquals(BASIC_LIVE, infoDialog(a));
        assertEquals(dead, a.lastBadHtml);
        pressOk();
        trackInfo(a, 3);
        assertNull(a.currentTask);
        assertEquals(BASIC_LIVE, infoDialog(a));
        pressOk();
        // An asset that can't be opened: the error toast, and no dialog.
        item(a, 0).url = "missing.wav";
        trackInfo(a, 0);
        Host.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
        // The latest dialog is still the progress dialog, so no AlertDialog followed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(a.showingTrackInfo);
    }

    /** A status page server: /7.html answers with status and body once the gate is open. */
    private static final class Page implements AutoCloseable {
        final HttpServer server;
        final CountDownLatch gate;
        /**
         * Volatile because the server's handler thread reads these while the test thread changes
         * them between lookups.
         */
        volatile int status = 200;
        volatile String body = "";

        Page(int closed) throws IOException {
            // The latch count sets the mode: 0 answers at once, 1 holds every reply until
            // countDown.
            gate = new CountDownLatch(closed);
            // Port 0 lets the system pick a free port, read back in stream().
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/7.html", exchange -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the reply is still sent.
                    Thread.currentThread().interrupt();
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Content length is the UTF-8 byte count, not the char count.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String stream() {
            // Only the host and port matter: the lookup is expected to fetch /7.html from them.
            return "http://localhost:" + server.getAddress().getPort() + "/stream";
        }

        @Override
        public void close() {
            // Opens the gate before stopping so any handler still waiting is released.
            gate.countDown();
            server.stop(0);
        }
    }

    /**
     * The progress dialog is cancelled while the status page is held back; once the task ends, the
     * progress dialog is gone and no info dialog followed it.
     */
    private static void cancelLookup(Activity a, int row, Supplier<TrackInfoTask> task) throws IOException {
        try (Page page = new Page(1)) {
            item(a, row).url = page.stream();
            trackInfo(a, row);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The gate keeps the task blocked on the page, so the cancel lands while it is
            // running.
            TrackInfoTask running = task.get();
            assertTrue(progress instanceof ProgressDialog && running != null);
            progress.cancel();
            Host.idle();
            // Cancelling the progress dialog must clear currentTask and cancel the task itself.
            assertNull(task.get());
            assertTrue(running.isCancelled());
            page.gate.countDown();
            Host.waitFor(() -> running.getStatus() == AsyncTask.Status.FINISHED);
            assertNull(shadowOf(a).getDialogById(3));
            // After the task really finishes, no info dialog may have been created.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void cancelStopsLookup39() throws IOException {
        Audio551939 a = host.launch(Audio551939.class).get();
        cancelLookup(a, 2, () -> a.currentTask);
        assertFalse(a.showingTrackInfo);
        assertNull(a.lastBadHtml);
    }

    @Test
    public void cancelStopsLookup42() throws IOException {
        Audio551942 a = host.launch(Audio551942.class).get();
        cancelLookup(a, 3, () -> a.currentTask);
        assertFalse(a.showingTrackInfo);
        assertNull(a.lastBadHtml);
    }

    /** Runs a MetadataLoadTask and tells what the listener got. */
    private static String lookup(String stream) {
        StringBuilder errors = new StringBuilder();
        // A one-slot array so the anonymous listener can hand back its result.
        ResolvedItem[] resolved = new ResolvedItem[1];
        new MetadataLoadTask(new MetadataLoadTask.MetadataLoadListener() {
            @Override
            public void onResolved(ResolvedItem item) {
                resolved[0] = item;
            }

            @Override
            public void onError(String message, int code) {
                errors.append(code);
            }
        }).execute(stream);
        // The wait ends only on onResolved, so a failing lookup must call onResolved too, with
        // ResolvedItem.empty(), after any onError codes.
        Host.waitFor(() -> resolved[0] != null);
        ResolvedItem r = resolved[0];
        // Compared by identity, so the failure result must be the shared empty() instance; any
        // other result joins its fields with '/'.
        return r == ResolvedItem.empty() ? "empty " + errors : r.currentListeners + "/" + r.streamStatus + "/"
                + r.peakListeners + "/" + r.maxListeners + "/" + r.uniqueListeners + "/" + r.bitrate + "/" + r.getSongTitle();
    }

    @Test
    public void statusPageRules() throws IOException {
        try (Page page = new Page(0)) {
            page.body = "<HTML><head></head><BODY>5,0,9,32,7,64,Tom, Dick and Harry - Song 7</body></HTML>";
            // The comma list maps in order to current, status, peak, max, unique and bitrate, then
            // the song title, which keeps its own commas: 5,0,9,32,7,64 gives 5/0/9/32/7/64.
            assertEquals("5/0/9/32/7/64/Tom, Dick and Harry - Song 7", lookup(page.stream()));
            page.body = "<html><body><h1>Not audio</h1></body></html>";
            // A page without the list and a non-numeric bitrate both give -3; HTTP 404 gives -2,
            // and a refused connection gives -1.
            assertEquals("empty -3", lookup(page.stream()));
            page.body = "<html><body>5,1,9,32,7,high,Song</body></html>";
            assertEquals("empty -3", lookup(page.stream()));
            page.status = 404;
            assertEquals("empty -2", lookup(page.stream()));
        }
        assertEquals("empty -1", lookup("http://localhost:1/stream"));
    }

    @Test
    public void assetLookupRunningAtRotationStartsAgainBeforeTheListIsBack() {
        // Both screens run on one Host in turn, each destroyed at the end of its pass.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Audio551939.class, Audio551944.class)) {
            org.robolectric.android.controller.ActivityController<? extends Activity> c = host.launch(screen);
            String title = item(c.get(), 0).title;
            trackInfo(c.get(), 0);
            // Recreated right after the pick, so the asset lookup is still pending when the old
            // instance goes.
            c.recreate();
            Activity fresh = c.get();
            // Android shows the managed progress dialog again at once (Robolectric leaves it out),
            // while the list is still loading.
            fresh.showDialog(3);
            // The new instance must run the lookup again and show dialog 2 for the same row.
            Host.waitFor(() -> shadowOf(fresh).getDialogById(2) != null);
            assertEquals(title, ((TextView) shadowOf(fresh).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
            host.settle();
            // Settled and torn down so the next screen starts without this one's pending work.
            c.pause().stop().destroy();
        }
    }
}
