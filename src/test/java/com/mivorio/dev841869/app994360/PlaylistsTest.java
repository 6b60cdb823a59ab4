/*
 * Launches section screens and checks both their track lists and how Audio551939's playlist
 * manager picks between expanding its feed, loading its saved JSON file and saving it. The local
 * settle() replays started services one at a time through host.run and records the last part of
 * each action, so tests can assert which of LOAD, EXPAND and SAVE ran. The saved file is read and
 * rewritten directly to fake an edited or stale cache, and the stub feed server's map is changed
 * by reflection to force a failed expansion.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** The sections list their tracks; Audio551939's manager expands, saves and loads its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * The file the Audio551939 manager writes in the app's private files directory.
     */
    private static final String FILE = "Audio551939_playlist.json";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is a long so sums with
     * currentTimeMillis stay in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Host host = new Host();
    /** The actions (last part) of the services run by the last settle. */
    private final List<String> ran = new ArrayList<>();

    /** Host.settle, recording what ran. */
    private void settle() {
        // Idles the looper, then takes the next started service; the loop stops when none is left
        // or after 50 rounds, so services that keep starting each other cannot hang the test. Only
        // the part after the last dot is recorded, so an action ending in ".LOAD" becomes "LOAD",
        // and a null action is recorded as "null".
        ran.clear();
        for (int round = 0; round < 50; round++) {
            Host.idle();
            Intent intent = host.app.getNextStartedService();
            if (intent == null)
                return;
            String action = String.valueOf(intent.getAction());
            ran.add(action.substring(action.lastIndexOf('.') + 1));
            host.run(intent);
        }
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // setup() runs create, start and resume; the settle that follows runs whatever services
        // those steps started.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        settle();
        return controller;
    }

    private static List<String> titles(Activity a) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static MenuItem refreshItem(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static PlaylistStatus status(Activity a) {
        return Audio551939_PlaylistManager.readStatus(a);
    }

    private static JSONObject savedFile(Activity a) throws Exception {
        // Parses the whole saved file as JSON so tests can inspect and edit its fields.
        return new JSONObject(new String(Files.readAllBytes(a.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    private static void writeFile(Activity a, JSONObject json) throws Exception {
        Files.write(a.getFileStreamPath(FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The three tracks from the resource arrays followed by the three feed episodes the expansion
     * appends.
     */
    private static final List<String> EXPANDED_39 = java.util.Arrays.asList("Morning Bell", "Harbor Waves", "Live Radio",
            "Week 01 Opening", "Week 02 Tides", "Week 03 Lanterns");

    @Test
    public void builtPlaylistListsTheArrayTracks() {
        Activity a = launch(Audio551942.class).get();
        // A section with a plain built playlist starts neither a load nor an expansion.
        assertFalse(ran.contains("LOAD") || ran.contains("EXPAND"));
        Resources res = a.getResources();
        String[] files = res.getStringArray(R.array.Audio551942_track_files);
        String[] titles = res.getStringArray(R.array.Audio551942_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio551942_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio551942_track_types);
        RecyclerView rv = a.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = adapter.getItem(i);
            assertEquals(files[i], item.url);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertEquals(types[i], item.type);
        }
        TextView row0 = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals(titles[0], row0.getText().toString());
        // Such a section also has no refresh item in its toolbar.
        assertNull(refreshItem(a));
    }

    @Test
    public void expandsSavesThenLoadsWhileFreshAndExpandsWhenStale() throws Exception {
        ActivityController<Audio551939> first = launch(Audio551939.class);
        // Both actions ran, LOAD first: if EXPAND were missing its index would be -1 and the
        // comparison would fail.
        assertTrue(ran.indexOf("LOAD") < ran.indexOf("EXPAND") && ran.contains("LOAD"));
        assertEquals(EXPANDED_39, titles(first.get()));
        assertEquals(PlaylistStatus.SAVED, status(first.get()));
        first.pause().stop().destroy();
        // Settling after destroy runs any save the shutdown started, so the file is complete
        // before it is read.
        settle();

        // A later start, while the file is fresh: its tracks come from the file, with no expansion.
        JSONObject json = savedFile(first.get());
        assertEquals(6, json.getJSONArray("items").length());
        // A title that only the file holds proves the next start took its list from the file.
        json.getJSONArray("items").getJSONObject(3).put("title", "Saved Episode");
        writeFile(first.get(), json);
        ActivityController<Audio551939> second = launch(Audio551939.class);
        assertFalse(ran.contains("EXPAND"));
        assertTrue(ran.contains("LOAD"));
        assertEquals("Saved Episode", titles(second.get()).get(3));
        second.pause().stop().destroy();
        settle();

        // Two days later the file is stale: the manager expands the feed again.
        json = savedFile(second.get());
        // Moving the timestamp two days back makes the file stale, so the next start expands again
        // and writes a timestamp within the last day.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        writeFile(second.get(), json);
        ActivityController<Audio551939> third = launch(Audio551939.class);
        assertTrue(ran.contains("EXPAND"));
        assertEquals(EXPANDED_39, titles(third.get()));
        assertEquals(PlaylistStatus.SAVED, status(third.get()));
        assertTrue(savedFile(third.get()).getLong("timestamp") > System.currentTimeMillis() - DAY);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void refreshExpandsWithSpinnerAndAnErrorEndsIt() throws Exception {
        Audio551939 a = launch(Audio551939.class).get();
        MenuItem refresh = refreshItem(a);
        assertNull(refresh.getActionView());

        shadowOf(a).clickMenuItem(R.id.refresh);
        // Refresh shows a ProgressBar as the item's action view until the expansion finishes, and
        // the settle runs exactly one EXPAND.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        settle();
        assertEquals(java.util.Arrays.asList("EXPAND"), ran);
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED_39, titles(a));
        assertEquals(PlaylistStatus.SAVED, status(a));

        // The feed server answers 404: the expansion fails, the spinner ends, the list stays.
        java.lang.reflect.Field feeds = StubServer.class.getDeclaredField("FEEDS");
        feeds.setAccessible(true);
        Map<String, String[]> map = (Map<String, String[]>) feeds.get(null);
        // The map is static and shared with other tests, so the removed entry is put back in
        // finally even if an assertion fails.
        String[] weekly = map.remove("weekly");
        try {
            shadowOf(a).clickMenuItem(R.id.refresh);
            assertNotNull(refresh.getActionView());
            settle();
        } finally {
            map.put("weekly", weekly);
        }
        // The failed expansion is recorded as ERROR_EXPANDING, yet the list already shown is kept.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(a));
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED_39, titles(a));
    }

    @Test
    public void playlistSurvivesStopAndRestart() throws Exception {
        ActivityController<Audio551939> controller = launch(Audio551939.class);
        Audio551939 a = controller.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // Scrolls so the first fully visible row is past 0, giving the restart a position to
        // restore.
        rv.scrollToPosition(5);
        Host.idle();
        int position = lm.findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);
        rv.findViewHolderForAdapterPosition(4).itemView.performClick();
        settle();
        // Deleting the file makes the stop's save the only source of the file checked next.
        assertTrue(a.getFileStreamPath(FILE).delete());

        controller.pause().stop();
        settle();
        // Stopping runs only SAVE, which writes all six items and the playing index 4.
        assertEquals(java.util.Arrays.asList("SAVE"), ran);
        assertEquals(6, savedFile(a).getJSONArray("items").length());
        assertEquals(4, savedFile(a).getInt("currentIndex"));

        // Restarting loads the saved file without expanding, restores the scroll position and
        // shows the playing row in bold.
        controller.restart().start().resume();
        settle();
        assertTrue(ran.contains("LOAD"));
        assertFalse(ran.contains("EXPAND"));
        assertEquals(EXPANDED_39, titles(a));
        assertEquals(position, lm.findFirstCompletelyVisibleItemPosition());
        TextView current = rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
    }

    @Test
    public void playWaitingForAListPlaysItsExpandedTracks() {
        // The player holds another section's list when a PLAY for an expandable one arrives.
        Activity other = launch(Audio551942.class).get();
        ((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // The track index asked for in each section; for Audio551939 it is 3, the first entry
        // after its three array tracks.
        int[] firstEpisode = {3, 1};
        Class<?>[] sections = {Audio551939.class, Audio551944.class};
        for (int i = 0; i < sections.length; i++) {
            Intent play = new Intent("com.mivorio.dev841869.app994360.audio.action.PLAY", null, other, AudioService.class)
                    .putExtra("com.mivorio.dev841869.app994360.extra.TRACK_INDEX", firstEpisode[i])
                    .putExtra("com.mivorio.dev841869.app994360.extra.PLAYLIST_ID", sections[i].getName());
            // The PLAY reaches the service before the section's screen exists; launching the
            // screen then expands the list and the service plays the requested index from it.
            host.audio().onStartCommand(play, 0, 1);
            Activity a = launch(sections[i].asSubclass(Activity.class)).get();
            assertTrue(ran.contains("EXPAND"));
            AudioItem playing = host.audio().getCurrentItem();
            assertEquals("remote", playing.type);
            assertEquals(titles(a).get(firstEpisode[i]), playing.title);
        }
    }
}
