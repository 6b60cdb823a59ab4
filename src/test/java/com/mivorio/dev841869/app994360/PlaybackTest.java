/*
 * Drives the Audio551942 screen under Robolectric by tapping its rows and its bar buttons, then
 * checks both the shared AudioService and the bar views that follow it. Each action ends with
 * host.settle so queued work finishes before any assertion, and later() moves the main looper
 * clock forward to let timed updates such as seek-bar progress and the pause blink run. The
 * service's private MediaPlayer is read by reflection so its shadow can fire completion and error
 * callbacks, and every path that ends playback is checked with the same stopped-bar assertions.
 * Rows 0 to 3 are Soft Chime, Rain Loop, City Night and Live Radio.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing tracks from Audio551942 through AudioService and its controls bar. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own Host and with
     * the service taken from it.
     */
    private final Host host = new Host();
    /**
     * Fetched once, so the same service is asserted on even after open() swaps screens.
     */
    private final AudioService service = host.audio();
    /**
     * Replaced by every open(); all view helpers look up views in the most recently opened screen.
     */
    private Activity screen;

    private void open(Class<? extends Activity> cls) {
        screen = host.launch(cls).get();
    }

    private void tapRow(int row) {
        RecyclerView rv = screen.findViewById(R.id.recycler);
        // A RecyclerView binds no view holders until it is measured and laid out; without these
        // two calls findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click only queues work; settling lets the play request reach the service before
        // the caller asserts.
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void later(int ms) {
        // Runs every main-looper task due within ms, so periodic UI updates fire as if that much
        // time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return screen.findViewById(R.id.seekbar);
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    /**
     * Reads the service's private player field. The instance can change, for example a repeat-one
     * completion replaces it, so callers read it again rather than caching it.
     */
    private MediaPlayer player() throws Exception {
        Field f = AudioService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(service);
    }

    private void complete() throws Exception {
        // Fires the completion callback as if the track had reached its end, which makes the
        // service advance according to repeat and shuffle.
        shadowOf(player()).invokeCompletionListener();
        host.settle();
    }

    /**
     * Stopped means a zeroed seek bar, "0:00" shown, and Play visible with Pause gone.
     */
    private void assertStoppedBar() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void tappingRowPlaysItAndTheBarFollows() {
        open(Audio551942.class);
        assertEquals("No track", text(R.id.track_title));
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Rain Loop", playing());
        assertEquals("Rain Loop", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The bar shows the duration as m:ss and uses the raw milliseconds as the seek-bar
        // maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(Host.DURATION, seekBar().getMax());
        later(2000);
        // At least 2000, because idling may run an update slightly past the requested time; 2000
        // ms then shows as "0:02".
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        tapRow(3);
        assertEquals("Live Radio", text(R.id.track_title));
        // Row 3 is the live track, which the service reports as streaming.
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        open(Audio551942.class);
        tapRow(0);
        later(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, time_current blinks: hidden after 500 ms, shown after the next 500 ms,
        // then hidden again.
        later(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        later(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        later(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Soft Chime", playing());
        // Play resumes from where the pause left it, at least the 1000 ms played before pausing.
        assertTrue(service.getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertStoppedBar();
        assertEquals("No track", text(R.id.track_title));
        // With no track loaded the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousGoThroughServiceOrStayLocal() throws Exception {
        open(Audio551942.class);
        tapRow(0);
        // Next moves from row 0 to Rain Loop; the two prev clicks that follow go back to row 0 and
        // then wrap to the last row, Live Radio.
        click(R.id.next);
        assertEquals("Rain Loop", playing());
        assertEquals("Rain Loop", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Live Radio", playing());
        assertTrue(service.isPlaying());

        // Another screen's list now plays: this screen's buttons only move its own list.
        open(Audio551944.class);
        tapRow(0);
        assertEquals("Evening Tone", playing());
        open(Audio551942.class);
        // The screen's private playlist is read by reflection to see which index its buttons move.
        Field f = Audio551942.class.getDeclaredField("playlist");
        f.setAccessible(true);
        Playlist local = (Playlist) f.get(screen);
        // Once another screen's list is playing, this screen keeps a separate Playlist object from
        // the one the service holds.
        assertNotSame(service.getPlaylist(), local);
        assertEquals(-1, local.getCurrentIndex());
        // From index -1 the first next goes to 0 and the second to 1; the prev then returns to 0,
        // while the service keeps playing the other list.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, local.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, local.getCurrentIndex());
        assertEquals("Evening Tone", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        open(Audio551942.class);
        tapRow(2);
        // City Night is row 2; completing it plays row 3, and completing the last row with repeat
        // off stops playback and clears the title.
        complete();
        assertEquals("Live Radio", playing());
        complete();
        assertStoppedBar();
        assertEquals("No track", text(R.id.track_title));

        tapRow(1);
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With ONE_TRACK a completion replays the
        // same track on a new MediaPlayer.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        MediaPlayer first = player();
        complete();
        assertEquals("Rain Loop", playing());
        assertTrue(service.isPlaying());
        assertNotSame(first, player());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(3);
        // With ALL_TRACKS, completing the last row wraps to row 0.
        complete();
        assertEquals("Soft Chime", playing());

        // Shuffle with repeat off: each other track plays once, then playback ends.
        click(R.id.indicator_shuffle);
        // A third repeat click brings the mode back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        Set<String> heard = new HashSet<>();
        heard.add(playing());
        // The three completions play the other three tracks once each; the set reaching 4 proves
        // none repeated, and the fourth completion stops playback.
        for (int i = 0; i < 3; i++) {
            complete();
            assertTrue(service.isPlaying());
            assertEquals(playing(), text(R.id.track_title));
            heard.add(playing());
        }
        assertEquals(4, heard.size());
        complete();
        assertStoppedBar();
    }

    @Test
    public void draggingSeekBarSeeksPlayer() throws Exception {
        open(Audio551942.class);
        tapRow(1);
        SeekBar bar = seekBar();
        // Calls the listener directly with fromUser true, as a drag to 3000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, player().getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, bar.getProgress());
    }

    @Test
    public void playerErrorShowsItsMessage() throws Exception {
        open(Audio551942.class);
        tapRow(2);
        // The shadow reports the error with what and extra codes, and the title shows both codes
        // after the track name.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        host.settle();
        assertEquals("Unable to play City Night: error 1, -1004", text(R.id.track_title));
        assertStoppedBar();
    }

    /** A source that cannot be opened fails at once; the next tap plays normally. */
    @Test
    public void unopenableSourceReportsAndRecovers() {
        // Registers an IOException for the Rain Loop source, so opening that data source fails at
        // once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/audio/rain_loop.wav"),
                new IOException("connection refused"));
        open(Audio551942.class);
        tapRow(1);
        assertEquals("Unable to play Rain Loop: connection refused", text(R.id.track_title));
        assertStoppedBar();
        // A source that never opened leaves no duration, reported as -1.
        assertEquals(-1, service.getDuration());
        tapRow(2);
        assertEquals("City Night", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    /** Tapping the row that already plays leaves it playing where it is. */
    @Test
    public void tappingPlayingRowDoesNotRestart() throws Exception {
        open(Audio551942.class);
        tapRow(1);
        MediaPlayer mp = player();
        later(1500);
        tapRow(1);
        // Tapping the row that is already playing keeps the same player instead of making a new
        // one.
        assertSame(mp, player());
        assertTrue(service.getCurrentPosition() >= 1500);
        assertTrue(service.isPlaying());
    }
}
