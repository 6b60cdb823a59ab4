/*
 * Drives the three section screens through Robolectric the way a user would. Each test builds a
 * new Host, launches a screen through it, then acts on the toolbar menu, the list rows and the
 * controls bar. It then checks the toasts, started intents, dialogs, colours and menu checks that
 * result. The helpers read screen state back through views and the PlaylistAdapter, and idle the
 * main looper through Host before reading, so work the screen posted has already run. Loops over
 * SCREENS reuse no activity between passes, but the shuffle and repeat modes outlive a single
 * screen, so each pass leaves them at their defaults.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The three section screens as a user meets them: started from their launcher entries, with their
 * title, rows, controls bar and options menu, and kept across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The per-screen tests walk these in this order; the launcher test only needs all three among
     * the resolved entries, in any order.
     */
    private static final List<Class<?>> SCREENS = Arrays.asList(Audio551939.class, Audio551942.class, Audio551944.class);

    @Test
    public void eachScreenLaunchesFromItsManifestEntryWithTitleRowsAndTintedControls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Entries come from the merged manifest, not from SCREENS, so a screen without a
        // MAIN/LAUNCHER filter makes the final size and containsAll checks fail.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        List<Class<?>> launched = new ArrayList<>();
        for (ResolveInfo entry : entries) {
            Host host = new Host();
            // Keeps the MAIN action and LAUNCHER category and points the copy at this entry's
            // class, so the screen starts with the intent a launcher tap gives it.
            Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
            // The class named in the manifest is loaded by reflection; asSubclass throws if it is
            // not an Activity, and setup() takes it through create, start, resume and visible.
            Activity a = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.settle();
            launched.add(a.getClass());
            // The simple class name is the prefix of every per-section resource looked up by
            // res(), e.g. Audio551939_activity_title and Audio551939_track_titles.
            String section = a.getClass().getSimpleName();

            Toolbar toolbar = a.findViewById(R.id.toolbar);
            String title = a.getString(res(a, "string", section + "_activity_title"));
            // The manifest label and the toolbar title must both be the section's title string.
            assertEquals(title, entry.loadLabel(app.getPackageManager()).toString());
            assertEquals(title, toolbar.getTitle().toString());
            assertNull("no parent screen, no Up arrow", toolbar.getNavigationIcon());

            // Rows: the array tracks in order; an expandable section has its feed entry replaced
            // by the feed's episodes.
            String[] titles = a.getResources().getStringArray(res(a, "array", section + "_track_titles"));
            // Types is read in parallel with titles: entry i of one describes entry i of the
            // other.
            String[] types = a.getResources().getStringArray(res(a, "array", section + "_track_types"));
            List<String> rows = rowTitles(a);
            List<String> plain = new ArrayList<>();
            for (int i = 0; i < titles.length; i++)
                if (!"feed".equals(types[i]))
                    plain.add(titles[i]);
            // Without feeds the rows equal the array. With feeds there must be more rows than
            // plain titles, and retainAll, which keeps order, must leave the plain titles in array
            // order; e.g. titles [A, F, B] with F a feed and rows [A, e1, e2, B] keep [A, B].
            if (plain.size() == titles.length) {
                assertEquals(Arrays.asList(titles), rows);
            } else {
                assertTrue(section, rows.size() > plain.size());
                List<String> kept = new ArrayList<>(rows);
                kept.retainAll(plain);
                assertEquals(plain, kept);
            }
            RecyclerView recycler = a.findViewById(R.id.recycler);
            // Checks that the RecyclerView really laid out children and bound the first adapter
            // item into the first child.
            assertTrue(recycler.getChildCount() > 0);
            assertEquals(rows.get(0), ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

            // Controls bar: toolbar colour behind it, the toolbar title colour on its texts and
            // buttons, shuffle and repeat (off) at a lower alpha of that colour.
            View controls = a.findViewById(R.id.music_controls);
            assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), ((ColorDrawable) controls.getBackground()).getColor());
            // The reference colour is read from the toolbar's own title view, so the test follows
            // whatever theme colour the toolbar ends up with.
            int toolbarTitle = titleColor(toolbar, title);
            int text = ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor();
            assertEquals(a.getString(R.string.no_track), ((TextView) a.findViewById(R.id.track_title)).getText().toString());
            // Only the RGB bits must match the toolbar title; the alpha byte may differ but must
            // be above 0x80, i.e. more than half opaque.
            assertEquals(toolbarTitle & 0xFFFFFF, text & 0xFFFFFF);
            assertTrue(text >>> 24 > 0x80);
            // PorterDuffColorFilter equality compares colour and mode, so this requires SRC_IN
            // with exactly the text colour, alpha included.
            assertEquals(filter(text), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
            assertEquals(filter(text), ((ImageView) a.findViewById(R.id.next)).getColorFilter());
            PorterDuffColorFilter dim = (PorterDuffColorFilter) ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
            assertEquals(dim, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
            // Rebuilds the expected dim filter from the text's RGB and the dim filter's own alpha
            // byte; e.g. text 0xDEFFFFFF with dim alpha 0x61 expects 0x61FFFFFF, and the next line
            // requires 0x61 < 0xDE.
            assertEquals(filter(text & 0xFFFFFF | (dim.getColor() >>> 24) << 24), dim);
            assertTrue(dim.getColor() >>> 24 < text >>> 24);
        }
        // Exactly three launcher entries, and they are the three screens.
        assertEquals(3, launched.size());
        assertTrue(launched.containsAll(SCREENS));
    }

    @Test
    public void shareSendsListeningTextAndGoToCurrentShowsToast() {
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            Activity a = launch(host, screen);
            pick(a, R.id.goto_current_track);
            // With nothing playing, go-to-current only toasts, and share below sends just the app
            // name.
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            pick(a, R.id.share);
            assertEquals("Listening to " + a.getString(R.string.app_name), sharedText(a));

            // Playing a remote track: its row turns bold and the share names it with its url.
            int remote = indexOfType(a, "remote");
            // The item is read before the click so the share text is compared with the adapter's
            // own title and url.
            AudioItem item = adapter(a).getItem(remote);
            row(a, remote).performClick();
            host.settle();
            // The row is fetched again after settling because the click may have rebound it.
            assertEquals(Typeface.BOLD, ((TextView) row(a, remote).findViewById(R.id.row_title)).getTypeface().getStyle());
            pick(a, R.id.share);
            assertEquals("Listening to " + item.title + " " + item.url, sharedText(a));
        }
    }

    @Test
    public void shuffleAndRepeatSwitchFromMenuAndIndicatorsAndSurviveRestart() {
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            // The controller is kept so this instance can be destroyed and the screen launched
            // again through the same Host.
            ActivityController<? extends Activity> controller = host.launch(screen.asSubclass(Activity.class));
            Activity a = controller.get();
            pick(a, R.id.shuffle_mode_on);
            pick(a, R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
            // Both choices must show as checked after the screen's prepare pass.
            assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_single);

            // From single, a tap on the repeat indicator moves to all; two taps on shuffle turn it
            // off and then on, each with its own toast.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
            // The play button's tint is the full-strength colour, used below as the look of an
            // active indicator.
            Object active = ((ImageView) a.findViewById(R.id.play)).getColorFilter();

            // The user leaves the screen and opens it again.
            controller.pause().stop().destroy();
            a = host.launch(screen.asSubclass(Activity.class)).get();
            assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_all);
            // Shuffle on and repeat all both count as active, so both indicators carry the full
            // tint.
            assertEquals(active, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(active, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());

            // Back to the defaults through the sub-menus, so the next screen starts from them.
            pick(a, R.id.shuffle_mode_off);
            pick(a, R.id.repeat_mode_off);
            assertChecked(a, R.id.shuffle_mode_off, R.id.repeat_mode_off);
            // Modes that are off must no longer use the active filter.
            assertFalse(active.equals(((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter()));
            assertFalse(active.equals(((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter()));
        }
    }

    @Test
    public void rotationKeepsStatusTextRefreshActionAndOpenTrackInfo() throws Exception {
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            ActivityController<? extends Activity> controller = host.launch(screen.asSubclass(Activity.class));
            Activity a = controller.get();
            boolean expandable = menu(a).findItem(R.id.refresh) != null;
            // Only Audio551942 leaves the refresh action out of its toolbar menu.
            assertEquals(screen != Audio551942.class, expandable);
            int rows = adapter(a).getItemCount();
            int remote = indexOfType(a, "remote");
            row(a, remote).performClick();
            host.settle();
            String status = ((TextView) a.findViewById(R.id.track_title)).getText().toString();
            assertEquals(adapter(a).getItem(remote).title, status);

            int live = indexOfType(a, "live");
            // Group 6 is the row menu's track-info entry; the info arrives after a background
            // lookup, hence the wait.
            a.onContextItemSelected(findGroup(contextMenu(a, live), 6));
            Host.waitFor(() -> infoDialog() != null);
            Dialog before = infoDialog();
            String infoTitle = text(before, R.id.title_text);
            String infoStream = text(before, R.id.shoutcast_text);
            // The title must carry text after the item title, and the stream text must open with
            // the online status string.
            assertTrue(infoTitle, infoTitle.startsWith("Live Radio") && infoTitle.length() > "Live Radio".length());
            assertTrue(infoStream, infoStream.startsWith(a.getString(R.string.metadata_status_online)));

            // recreate() runs a full destroy and create with saved state; the old dialog stays
            // owned by the old instance.
            controller.recreate();
            host.settle();
            a = controller.get();
            restoreManagedDialog(a, before);
            // Status line, refresh action and row count must equal their values before the
            // rotation.
            assertEquals(status, ((TextView) a.findViewById(R.id.track_title)).getText().toString());
            assertEquals(expandable, menu(a).findItem(R.id.refresh) != null);
            assertEquals(rows, adapter(a).getItemCount());
            Dialog after = infoDialog();
            // A new dialog instance showing the same texts as before.
            assertNotSame(before, after);
            assertEquals(infoTitle, text(after, R.id.title_text));
            assertEquals(infoStream, text(after, R.id.shoutcast_text));
        }
    }

    @Test
    public void rowMenuAddsCacheItemsOnlyForDownloadableTracks() throws Exception {
        Activity a = launch(new Host(), Audio551942.class);
        // Playback groups appear on every row type, cache groups only where the row can be
        // downloaded; group 6 is track info.
        List<Integer> playback = Arrays.asList(14, 16, 17, 18);
        List<Integer> cache = Arrays.asList(11, 12, 13, 19);
        for (String type : new String[] {"asset", "remote", "live"}) {
            int position = indexOfType(a, type);
            ContextMenu menu = contextMenu(a, position);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
                // Every entry carries the row position as its item id.
                assertEquals(position, menu.getItem(i).getItemId());
            }
            assertTrue(type, groups.containsAll(playback) && groups.contains(6));
            // Cache groups are present exactly when the type is remote: true for remote, false for
            // asset and live.
            assertEquals(type, "remote".equals(type), groups.containsAll(cache));
        }
    }

    @Test
    public void timesAndBlinking() {
        // Milliseconds are floored to whole seconds and shown as minutes and two-digit seconds
        // with no hour field, e.g. 3661000 ms is 3661 s, 61 min 1 s, "61:01"; a negative time
        // shows "0:00".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("61:01", TimeFormatter.format(3661000));
        assertEquals("0:00", TimeFormatter.format(-1));

        // A second start only restarts the interval; stop ends the ticks.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // No tick 300 ms after the restart, though 600 ms have passed since the first start, shows
        // the restart reset the clock.
        assertEquals(0, ticks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Two ticks by 1300 ms after the restart; with a fixed period that puts the period above
        // 433 ms and at most 650 ms.
        assertEquals(2, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // No ticks in 2000 ms after stop.
        assertEquals(2, ticks[0]);
    }

    // ---- helpers ----

    private static Activity launch(Host host, Class<?> screen) {
        return host.launch(screen.asSubclass(Activity.class)).get();
    }

    private static int res(Context c, String type, String name) {
        // getIdentifier gives 0 for a missing resource, and the following getString or
        // getStringArray then throws.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    private static PorterDuffColorFilter filter(int color) {
        // Same mode and colour as the screens' tints, so filters compare equal.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The colour of the toolbar's title text view. */
    private static int titleColor(Toolbar toolbar, String title) {
        // Toolbar has no getter for its title view, so it is found by its text; throws when no
        // child matches.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && title.equals(((TextView) child).getText().toString()))
                return ((TextView) child).getCurrentTextColor();
        }
        throw new AssertionError("no title view");
    }

    private static Menu menu(Activity a) {
        // Idles first so a menu inflation or invalidation the screen posted has run before the
        // menu is read.
        Host.idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Picks an options-menu item (sub-menu items included) the way a tap on it does. The screens
     * leave the shuffle items unconsumed, so the result is not checked.
     */
    private static void pick(Activity a, int id) {
        assertNotNull(menu(a).findItem(id));
        // performIdentifierAction also reaches items inside sub-menus.
        menu(a).performIdentifierAction(id, 0);
        Host.idle();
    }

    private static void assertChecked(Activity a, int shuffleId, int repeatId) {
        Menu menu = menu(a);
        // Check marks are read only after the screen's prepare pass has set them.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleId).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
    }

    private static String sharedText(Activity a) {
        // Each call takes the next started activity off the shadow's queue, so every share is read
        // once; a missing intent fails with a NullPointerException here.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static PlaylistAdapter adapter(Activity a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> rowTitles(Activity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(a).getItemCount(); i++)
            titles.add(adapter(a).getItem(i).title);
        return titles;
    }

    /**
     * First row of the given type in adapter order; throws when the list has none.
     */
    private static int indexOfType(Activity a, String type) {
        for (int i = 0; i < adapter(a).getItemCount(); i++)
            if (type.equals(adapter(a).getItem(i).type))
                return i;
        throw new AssertionError("no " + type + " row");
    }

    /** The row's view, scrolled into sight. */
    private static View row(Activity a, int position) {
        RecyclerView recycler = a.findViewById(R.id.recycler);
        // Scrolling and idling lays the row out, so findViewByPosition does not return null for an
        // off-screen position.
        recycler.scrollToPosition(position);
        Host.idle();
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu a long press on the row shows, filled by the screen and the adapter. */
    private static ContextMenu contextMenu(Activity a, int position) throws Exception {
        // ContextMenuBuilder is internal, so it is built by reflection; createContextMenu then
        // lets the row and its parents fill it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(a);
        row(a, position).createContextMenu(menu);
        return menu;
    }

    /**
     * First item of the group; throws when the group is absent.
     */
    private static MenuItem findGroup(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("no group " + group);
    }

    /** The showing track-info dialog, or null. */
    private static Dialog infoDialog() {
        // Only a showing dialog with a title_text view counts, so a progress dialog or a dismissed
        // one gives null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * After a recreation Android creates, prepares and shows again each managed dialog that was
     * showing (Activity.restoreManagedDialogs); Robolectric's ShadowActivity keeps managed dialogs
     * in its own map and skips that step, so it is done here for the dialog that was open.
     */
    @SuppressWarnings("deprecation")
    private static void restoreManagedDialog(Activity fresh, Dialog open) {
        Activity old = open.getOwnerActivity();
        Integer id = shadowOf(old).getLastShownDialogId();
        // The open dialog must be the one the old instance last showed by id; showing that id on
        // the new instance makes it create and prepare the dialog again.
        assertTrue(id != null && shadowOf(old).getDialogById(id) == open);
        open.dismiss();
        fresh.showDialog(id);
        Host.idle();
        assertNotNull(infoDialog());
    }

    @Test
    public void aspectRatioImageWhoseAncestorIdIsMissingTakesItsOwnSpace() {
        Activity a = launch(new Host(), Audio551942.class);
        // parentId names play, which is not an ancestor of the image once it is added to
        // contentAdLayout, so there is no ancestor to size from.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.parentId, "@id/play").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(a, attrs);
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        ((android.view.ViewGroup) a.findViewById(R.id.contentAdLayout)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The image takes the full exact width of 300 and a height of 150, half of it, instead of
        // the 400 offered.
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }
}
