/*
 * Exercises the app's audio cache under Robolectric. A Host launches the Audio551942 screen, and a
 * test opens a row's context menu and selects an item by its group id. Host.settle then runs the
 * services that were started and the main looper. The test checks the cache service's items, the
 * files it writes, the download notification and the local broadcasts. Helpers read a row's track,
 * collect broadcasts into lists and send cache actions straight to AudioCacheService. Each test
 * builds a new Host first, because its constructor clears the statics an earlier test left behind.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix that the cache action, broadcast and extra names below are built from, as in P +
     * "AudioCache.action.DOWNLOAD".
     */
    static final String P = "com.mivorio.dev841869.app994360.";
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns the adapter's item at that position, so the screen must have been launched and laid
     * out first.
     */
    static AudioItem row(Activity a, int row) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        return ((PlaylistAdapter) rv.getAdapter()).getItem(row);
    }

    /**
     * Idles first so the RecyclerView has bound its view holders, then builds the row's context
     * menu off screen and hands one item to the activity, as a long press and tap would. The test
     * fails if the activity returns false or no item has that group. A row that isn't bound makes
     * findViewHolderForAdapterPosition return null, which ends in a NullPointerException.
     */
    static void pick(Activity a, int row, int group) {
        Host.idle();
        RecyclerView rv = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        rv.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // The first item with a matching group wins; later ones are never tried.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(a.onContextItemSelected(item));
                return;
            }
        }
        fail("no item of group " + group + " in row " + row);
    }

    /**
     * Every matching broadcast is appended to the returned list in arrival order. The receiver is
     * never unregistered, and it only disappears when the next Host resets the
     * LocalBroadcastManager instance.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * The path the cache service assigns to a url; the file need not exist yet, so callers check
     * exists() or length().
     */
    File file(Host host, String url) {
        return new File(host.cache().getFilePath(url));
    }

    /**
     * Null when nothing is posted under that id; the tests expect null once a download has ended
     * in any way.
     */
    Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    /**
     * Robolectric only queues a started service, so nothing runs until the test calls host.settle
     * or host.run.
     */
    Intent startCache(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra.FROM_URI", url));
        return intent;
    }

    @Test
    public void downloadFromRowMenu() {
        Host host = new Host();
        Audio551942 a = host.launch(Audio551942.class).get();
        String url = row(a, 1).url;
        // Snapshots the notification at each progress broadcast, because by the end of the test
        // the notification is already gone.
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(downloadNotification());
            }
        }, progress);
        pick(a, 1, 12);
        host.settle();
        // One progress broadcast covers the whole file, so its max and progress both equal the
        // file length, for example 9000 of 9000 bytes.
        assertEquals(1, shown.size());
        Bundle extras = shown.get(0).extras;
        assertEquals("rain_loop.wav", extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file(host, url).length(), extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file(host, url).length(), extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(file(host, url).length() > 8000);
        CacheItem item = host.cache().getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A plain download clears its notification and leaves playback stopped.
        assertNull(downloadNotification());
        assertFalse(host.audio().isPlaying());
    }

    @Test
    public void downloadAndPlayOfCachedTrackPlaysItAndLeavesNoNotification() {
        Host host = new Host();
        Audio551942 a = host.launch(Audio551942.class).get();
        List<Intent> already = listen(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        pick(a, 1, 12);
        host.settle();
        // Picking group 11 for a track that is already cached sends ALREADY_IN_CACHE once and
        // plays that track without downloading it again.
        pick(a, 1, 11);
        host.settle();
        assertEquals(1, already.size());
        assertTrue(host.audio().isPlaying());
        assertEquals(row(a, 1).url, host.audio().getCurrentItem().url);
        assertNull(downloadNotification());
        // A fresh download of another row afterwards also ends with no notification left.
        pick(a, 2, 12);
        host.settle();
        assertTrue(host.cache().isCached(row(a, 2).url));
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAndPlayFromRowMenu() {
        Host host = new Host();
        Audio551942 a = host.launch(Audio551942.class).get();
        String url = row(a, 2).url;
        // Group 11 on an uncached row downloads the file first and then plays it.
        pick(a, 2, 11);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache().getCacheItem(url).status);
        assertTrue(file(host, url).exists());
        assertTrue(host.audio().isPlaying());
        assertEquals(url, host.audio().getCurrentItem().url);
    }

    @Test
    public void cacheFileSavedAndLoadedAfterRestart() throws Exception {
        Host host = new Host();
        ActivityController<Audio551942> screen = host.launch(Audio551942.class);
        String url = row(screen.get(), 1).url;
        pick(screen.get(), 1, 12);
        host.settle();
        // Reads the shared file directly, which shows the map is written as soon as the download
        // completes, before any onDestroy.
        assertTrue(AudioCacheLoader.readCacheMap(app, "audio_cache.dat").isCached(url));
        // Host never destroys its services itself, so the cache service's onDestroy is called by
        // hand after the screen goes down.
        screen.pause().stop().destroy();
        host.cache().onDestroy();
        host.settle();
        // The new Host has cleared the service statics, so this item can only come from the file
        // read at startup.
        Host again = new Host();
        again.launch(Audio551942.class);
        CacheItem item = again.cache().getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(file(again, url).exists());
    }

    @Test
    public void screenStartDropsRecordOfMissingFile() {
        Host host = new Host();
        ActivityController<Audio551942> screen = host.launch(Audio551942.class);
        String kept = row(screen.get(), 1).url;
        String lost = row(screen.get(), 2).url;
        pick(screen.get(), 1, 12);
        pick(screen.get(), 2, 12);
        host.settle();
        // Removes one downloaded file without going through the cache.
        assertTrue(file(host, lost).delete());
        // Restarting the screen makes the cache check its records in the background; waitFor idles
        // until the record of the lost file is dropped, and the other record stays.
        screen.pause().stop().start().resume();
        Host.waitFor(() -> !host.cache().isCached(lost));
        assertTrue(host.cache().isCached(kept));
    }

    @Test
    public void cacheMapMergeRules() throws Exception {
        CacheSettings.init(app);
        final List<String> deleted = new ArrayList<>();
        // Records every file the map deletes as "key ok".
        AudioCacheMap loaded = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        AudioCacheMap fresh = new AudioCacheMap(null);
        String u = "http://localhost:8089/audio/u.wav";
        String v = "http://localhost:8089/audio/v.wav";
        File dir = new File(loaded.getDirectory());
        // Both files must exist on disk for the loaded entries to count as cached.
        assertTrue(dir.mkdirs() && new File(dir, "u.wav").createNewFile() && new File(dir, "v.wav").createNewFile());
        for (String key : new String[] {u, v}) {
            loaded.setFilename(key, key.substring(key.lastIndexOf('/') + 1));
            loaded.setDownloaded(key, true);
        }
        // fresh knows u only by a status, and knows v under a different file name.
        fresh.setStatus(u, CacheItem.Status.PLAYING);
        fresh.setFilename(v, "1_v.wav");
        fresh.setDownloaded(v, true);
        // After the merge, u keeps loaded's file because fresh has none for it. v takes fresh's
        // "1_v.wav", and loaded's old v.wav is deleted on another thread and reported as v + "
        // true".
        loaded.merge(fresh);
        assertTrue(loaded.isCached(u));
        assertEquals(new File(dir, "u.wav").getPath(), loaded.getPath(u));
        assertEquals(new File(dir, "1_v.wav").getPath(), loaded.getPath(v));
        Host.waitFor(() -> !deleted.isEmpty());
        assertEquals(v + " true", deleted.get(0));
        assertFalse(new File(dir, "v.wav").exists());
        // getPath also accepts a bare file name; an unknown url gives an empty string rather than
        // null.
        assertEquals(new File(dir, "u.wav").getPath(), loaded.getPath("u.wav"));
        assertEquals("", loaded.getPath("http://localhost:8089/audio/w.wav"));
    }

    @Test
    public void sectionCacheFileMergedIntoSharedOne() throws Exception {
        String url = "http://localhost:8089/audio/city_night.wav";
        AudioCacheMap own = new AudioCacheMap(null);
        // The screen's own cache file holds a stopped item at position 1234 and nothing else.
        own.setStatus(url, CacheItem.Status.STOPPED);
        own.setPlaybackPosition(url, 1234);
        AudioCacheSaver.writeCacheMap(app, "Audio551942_cache.dat", own);
        Host host = new Host();
        host.launch(Audio551942.class);
        // Launching merges this file into the shared map and removes it in the background, so the
        // test polls until the file is gone.
        Host.waitFor(() -> !app.getFileStreamPath("Audio551942_cache.dat").exists());
        assertEquals(1234, host.cache().getCacheItem(url).playbackPosition);
        // After onDestroy, the merged position reaches audio_cache.dat.
        host.cache().onDestroy();
        host.settle();
        assertEquals(1234, AudioCacheLoader.readCacheMap(app, "audio_cache.dat").getItem(url).playbackPosition);
    }

    @Test
    public void deleteCachedFileFromRowMenu() {
        Host host = new Host();
        Audio551942 a = host.launch(Audio551942.class).get();
        String url = row(a, 1).url;
        pick(a, 1, 12);
        host.settle();
        File f = file(host, url);
        assertTrue(f.exists());
        // Registered after the download, so the list only sees the deletion broadcast.
        List<Intent> deleted = listen(P + "AudioCache.broadcast.DELETED");
        pick(a, 1, 19);
        Host.waitFor(() -> !deleted.isEmpty());
        assertFalse(f.exists());
        assertFalse(host.cache().isCached(url));
        // The deleted track stays in the map with status READY rather than being removed.
        assertEquals(CacheItem.Status.READY, host.cache().getCacheItem(url).status);
    }

    @Test
    public void downloadAndDeleteThroughIntents() {
        Host host = new Host();
        host.launch(Audio551942.class);
        String url = "http://localhost:8089/audio/city_night.wav";
        startCache("DOWNLOAD", url);
        host.settle();
        File f = file(host, url);
        assertTrue(host.cache().isCached(url) && f.exists());
        startCache("DELETE", url);
        host.settle();
        // The DELETE request finishes after settle returns, so the test polls.
        Host.waitFor(() -> !host.cache().isCached(url));
        assertFalse(f.exists());
    }

    @Test
    public void refusedTypeAndErrorStatusEndInErrorBroadcast() {
        Host host = new Host();
        host.launch(Audio551942.class);
        List<Intent> errors = listen(P + "AudioCache.broadcast.ERROR");
        // The two urls cover the two failures the test name describes: a response of a refused
        // type and an error status. Each must give one ERROR broadcast with the url and a message,
        // status ERROR, no file and no notification.
        for (String url : new String[] {"http://localhost:8089/html", "http://localhost:8089/missing"}) {
            // Cleared in every round so the count is per url.
            errors.clear();
            startCache("DOWNLOAD", url);
            host.settle();
            assertEquals(1, errors.size());
            assertEquals(url, errors.get(0).getStringExtra(P + "extra.FILE"));
            assertFalse(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, host.cache().getCacheItem(url).status);
            assertFalse(file(host, url).exists());
            assertNull(downloadNotification());
        }
    }

    @Test
    public void restartFromRowMenu() {
        Host host = new Host();
        Audio551942 a = host.launch(Audio551942.class).get();
        String other = row(a, 2).url;
        // Group 14 starts playing row 1.
        pick(a, 1, 14);
        host.settle();
        assertTrue(host.audio().isPlaying());
        // The playing track moves to 2000 ms, and row 2, which isn't playing, gets a stored
        // position of 1500.
        host.audio().seekTo(2000);
        host.cache().setPlaybackPosition(other, 1500);
        Host.idle();
        assertTrue(host.audio().getCurrentPosition() >= 2000);
        // Group 18 on both rows sends the playing track back near its start (under 1000 ms) and
        // resets row 2's stored position to 0.
        pick(a, 1, 18);
        pick(a, 2, 18);
        Host.idle();
        assertTrue(host.audio().getCurrentPosition() < 1000);
        assertEquals(0, host.cache().getCacheItem(other).playbackPosition);
    }

    @Test
    public void cancelRunningDownloadFromRowMenu() throws Exception {
        // Holds the server after the first chunk, so the download is still in progress when the
        // cancel arrives.
        final CountDownLatch gate = new CountDownLatch(1);
        // Keeps the Accept header the downloader sent, for the check after the worker ends.
        final String[] accept = new String[1];
        // Port 0 lets the system choose a free port.
        HttpServer big = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        big.createContext("/big.mp3", x -> {
            accept[0] = x.getRequestHeaders().getFirst("Accept");
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 4 << 20 = 4194304 bytes, which is 1 + 63 = 64 chunks of 1 << 16 = 65536
            // bytes each.
            x.sendResponseHeaders(200, 4 << 20);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[1 << 16]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                for (int i = 1; i < 64; i++) out.write(new byte[1 << 16]);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        big.start();
        try {
            Host host = new Host();
            Audio551942 a = host.launch(Audio551942.class).get();
            String url = "http://localhost:" + big.getAddress().getPort() + "/big.mp3";
            row(a, 1).url = url;  // the row's track is now a large file
            List<Intent> ends = listen(P + "AudioCache.broadcast.DOWNLOADED", FileDownloader.BROADCAST_CANCELLED);
            pick(a, 1, 12);
            // Instead of settling, the test takes the next started intent and runs onHandleIntent
            // on its own thread, which leaves the test thread free to send the cancel.
            final Intent download = host.app.getNextStartedService();
            final FileDownloader downloader = host.service(FileDownloader.class);
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            // Waits until the first bytes are on disk, so the cancel lands in the middle of the
            // transfer.
            Host.waitFor(() -> file(host, url).length() > 0);
            assertEquals(CacheItem.Status.DOWNLOADING, host.cache().getCacheItem(url).status);
            assertNotNull(downloadNotification());
            // Group 13 queues a cancel, which goes to onStartCommand directly while the worker is
            // still busy.
            pick(a, 1, 13);
            downloader.onStartCommand(host.app.getNextStartedService(), 0, 2);
            Host.idle();
            assertEquals(CacheItem.Status.CANCELLED, host.cache().getCacheItem(url).status);
            // Releases the server; the worker then notices the cancel and returns.
            gate.countDown();
            worker.join(10000);
            Host.idle();
            assertFalse(worker.isAlive());
            assertEquals("audio/*", accept[0]);
            // Only cancel broadcasts may arrive, never DOWNLOADED, and the partial file must be
            // gone.
            assertFalse(ends.isEmpty());
            for (Intent end : ends) assertEquals(FileDownloader.BROADCAST_CANCELLED, end.getAction());
            assertFalse(file(host, url).exists());
            assertFalse(host.cache().isCached(url));
            assertEquals(CacheItem.Status.CANCELLED, host.cache().getCacheItem(url).status);
            assertNull(downloadNotification());
        } finally {
            // Stops the server without delay even when an assertion has failed.
            big.stop(0);
        }
    }

    @Test
    public void downloaderNamesFileInAFolderByUriAndTakesStrayCancels() {
        Host host = new Host();
        List<Intent> got = listen(FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // EXTRA_TO_PATH names a folder here, so the downloader names the file after the uri's last
        // segment, rain_loop.wav.
        File dir = app.getDir("downloads", Context.MODE_PRIVATE);
        host.run(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:8089/audio/rain_loop.wav")
                .putExtra(FileDownloader.EXTRA_TO_PATH, dir.getPath()));
        File named = new File(dir, "rain_loop.wav");
        assertTrue(named.length() > 8000);
        // remove(0) empties the list, so the count below only sees what the cancels produce.
        assertEquals(named.getAbsolutePath(), got.remove(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));

        // A cancel for another uri, then one with no extras (cancel all), as the service gets them.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Each cancel goes to onStartCommand and then to onHandleIntent, as an IntentService
        // receives it. Of the two cancels, only one CANCELLED broadcast may result.
        for (Intent cancel : new Intent[] {
                new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:8089/audio/other.wav"),
                new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)}) {
            downloader.onStartCommand(cancel, 0, 1);
            host.run(cancel);
        }
        assertEquals(1, got.size());
        assertEquals(FileDownloader.BROADCAST_CANCELLED, got.get(0).getAction());
    }
}
