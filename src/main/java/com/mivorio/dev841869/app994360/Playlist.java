/*
 * Holds one section's tracks in a private list and walks them with a current index that is -1 when
 * nothing is selected. moveToNext and moveToPrevious go through playOrder, which is either the
 * natural order 0..n-1 or the cached shuffleOrder; the shuffle order stores item indices and so
 * matches only the list it was made for. The list is filled only by the nested builders and by the
 * JSON reader, and after that a Playlist is navigated rather than edited. isSamePlaylist compares
 * ids only, while isEqualTo and copyShuffleOrder also compare the tracks pairwise, and isEqualTo
 * records a mismatch in the static lastDifference.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one section, with a current track (index -1 = none), a repeat mode and a shuffle
 * mode. PlaylistBuilder makes one from the resource arrays, PlaylistExpander does the same but puts
 * the episodes of each "feed" entry in its place, and PlaylistLoader saves and reads one as JSON.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    /**
     * moveToNext consults this only for AUTOMATIC advances; MANUAL moves ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes playOrder use shuffleOrder, creating it on first use.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    /** What the last isEqualTo call found different, for the log; cleared by resetComparison. */
    static String lastDifference;

    public String id;
    public String name;
    /** The asset folder of the "asset" tracks: the part of name before its last '/'. */
    public String folder;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader, so a playlist read back from file starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Private and filled only inside this file, so outside code cannot shift the indices held in
     * currentIndex and shuffleOrder.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or a valid index when set through setCurrentIndex; the move methods assign only
     * indices taken from playOrder, or -1.
     */
    private int currentIndex = -1;
    /** Item indices in shuffled play order; null until shuffle() first runs. */
    private int[] shuffleOrder;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        final int slash = name != null ? name.lastIndexOf('/') : -1;
        // For "Audio551939/playlist_994360_841869_551939" the folder is "Audio551939"; a null name
        // or one without '/' gives an empty folder.
        this.folder = slash >= 0 ? name.substring(0, slash) : "";
    }

    /** True when the arrays hold a "feed" entry, which only PlaylistExpander can turn into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        // Pairs the two arrays by position and stops at the shorter one, so a "feed" type past the
        // end of files is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An empty file entry does not count, even with type "feed".
            if ("feed".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** An index outside the list selects no track (-1). */
    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(3) and setCurrentIndex(-5) both select none.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Since -1 is never a valid index, no index is current while nothing is selected.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** The url of the track at index (the track cache's key), or null. */
    public String getTrackUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the list holds the same item more than once.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url always gives -1; with duplicate urls the first index is returned.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order over all tracks, with the current track (if any) first. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // With no current track (-1) this test never matches and every index is shuffled.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Example: four tracks with current 2; {0, 1, 3} may shuffle to {3, 0, 1}, and
            // prepending gives {2, 3, 0, 1}, so playback goes on from the current track before the
            // rest.
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** True when other has the same shuffle order (two never shuffled lists count as the same). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Takes other's shuffle order if it is the same playlist with the same tracks; false otherwise. */
    public boolean copyShuffleOrder(Playlist other) {
        // Both checks keep the copied indices pointing at the same tracks in the same positions.
        if (other == null || !isSamePlaylist(other) || !hasSameItems(other)) {
            return false;
        }
        // Cloned so this playlist owns its own array; a null order is copied as null, so playOrder
        // shuffles afresh the next time it is needed in SHUFFLE mode.
        shuffleOrder = other.shuffleOrder != null ? other.shuffleOrder.clone() : null;
        return true;
    }

    /** Moves back one track in play order, wrapping from the first track to the last. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        final int[] order = playOrder();
        // positionOf gives -1 when the current index is not in the order, e.g. with nothing
        // selected, and -1 - 1 = -2 wraps to the last track. With three sequential tracks and
        // current 0, position -1 also wraps to track 2.
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentIndex = order[position];
    }

    /**
     * Moves to the next track in play order (the shuffle order when shuffleMode is SHUFFLE). MANUAL
     * always moves, wrapping from the last track to the first. AUTOMATIC follows repeatMode:
     * ONE_TRACK stays on the current track, ALL_TRACKS wraps, and OFF stops after the last track,
     * which leaves no current track (index -1). With no current track, the first track is next.
     */
    public void moveToNext(AdvanceType advanceType) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK only holds a track that exists; with nothing selected it falls through and
        // starts the first track.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        final int[] order = playOrder();
        // With nothing selected positionOf returns -1, so position becomes 0, the first track in
        // play order.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            // Example: three sequential tracks with current 2 give position 3, the end, so
            // AUTOMATIC with OFF clears the selection, while MANUAL or ALL_TRACKS wraps to track
            // 0.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /**
     * The sequential order is built fresh on each call, while the shuffled one is cached until
     * shuffle() runs again, so switching the mode back and forth keeps the same shuffled order.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                shuffle();
            }
            return shuffleOrder;
        }
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear search that returns -1 when index is absent, which the callers turn into a wrap to
     * the first or last track.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. Records a difference found. */
    public boolean isEqualTo(Playlist other) {
        // Ids are compared first, so a different id is reported before any track comparison; a
        // null other is logged as "vs null".
        String difference = null;
        if (!isSamePlaylist(other)) {
            difference = "playlist " + id + " vs " + (other != null ? other.id : null);
        } else if (!hasSameItems(other)) {
            difference = "tracks of " + id + " differ";
        }
        if (difference != null) {
            lastDifference = difference;
            Log.d(TAG, "isEqualTo: " + difference);
        }
        return difference == null;
    }

    /** Clears what an earlier isEqualTo recorded, before a new comparison. */
    public static void resetComparison() {
        lastDifference = null;
    }

    /**
     * Callers check isSamePlaylist first, which rules out a null other. Items are compared
     * pairwise in order, so the same tracks in another order differ.
     */
    private boolean hasSameItems(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps over files, so titles, descriptions and types must each be at least as long as files,
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void addItems(List<AudioItem> to, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            to.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
    }

    /**
     * Builds a playlist from the resource arrays, as they are: a "feed" entry stays one item (see
     * PlaylistExpander). The playlist's id is ownerClassName and its name cacheFilename.
     */
    public static class PlaylistBuilder {
        /** e.g. "Audio551939/playlist_994360_841869_551939"; the part before '/' is the asset folder. */
        public String cacheFilename;
        /** AUTOMATIC: the tracks come from the resource arrays as they are. */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Becomes the playlist's id, which isSamePlaylist and copyShuffleOrder compare.
         */
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** The tracks are read with the Context given to loadTracks. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Appends to the tracks already collected, so two calls build one list holding both sets.
         */
        public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            addItems(tracks, res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            // Names the playlist with cacheFilename, so the Playlist constructor derives folder
            // from it.
            final Playlist playlist = new Playlist(ownerClassName, cacheFilename);
            // Copies the references into the new playlist's own list, so build() can run again;
            // the AudioItem objects themselves are shared.
            playlist.items.addAll(tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays, fetching each "feed" entry (an RSS feed) and putting
     * one "remote" track per episode in its place. build() blocks; cancel() may be called from
     * another thread and makes build() return null.
     */
    public static class PlaylistExpander {
        public String artist;
        public String genre;
        public String album;
        public String artwork;
        private final String id;
        private final String name;
        /**
         * Empty by default, so build() without addTracks returns an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile because cancel(), isRunning() and isPending() may run on a different thread
         * than build().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed connection being read, published so cancel() can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept as given; types must cover files, and titles and descriptions are
         * read only at non-feed positions.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when a feed could not be read or on cancel. */
        public Playlist build() {
            // Set before any work so isRunning() turns true at once; finished is set in finally,
            // so running also ends after a failure.
            started = true;
            try {
                final Playlist playlist = new Playlist(id, name);
                playlist.artist = artist;
                playlist.genre = genre;
                playlist.album = album;
                playlist.artwork = artwork;
                // Checks for cancellation between entries; a cancel() before build() means the
                // loop never runs and null is returned.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("feed".equals(types[i])) {
                        // A feed is replaced by its episodes in the feed's position; a feed with
                        // no usable episodes adds nothing.
                        playlist.items.addAll(readFeed(files[i]));
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                // A cancel that arrives after the last entry still discards the finished playlist.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                finished = true;
            }
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before the blocking getResponseCode() call and the stream reads, so cancel()
            // can break them off.
            connection = c;
            try {
                // Only 200 counts as success; any other status fails the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                final List<AudioItem> episodes = new ArrayList<>();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(c.getInputStream(), null);
                boolean inItem = false;
                String title = null, description = null, url = null;
                // Stops early on cancel; the partial list is returned, but build() then returns
                // null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each <item> starts with cleared fields, so one episode's values
                            // never carry into the next.
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the enclosure's url attribute is read; its other attributes are
                            // not.
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure url is dropped; a missing title or
                        // description stays null.
                        if (url != null) {
                            episodes.add(new AudioItem(url, title, description, "remote"));
                        }
                    }
                }
                return episodes;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not act on a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        public boolean isRunning() {
            // True from the start of build() until it returns, whatever the outcome.
            return started && !finished;
        }

        public boolean isPending() {
            // False once build() has started or cancel() has been called.
            return !started && !cancelled;
        }

        /** Also breaks off a feed download under way. */
        public void cancel() {
            // The flag is set before the disconnect, so when the broken read throws, build() sees
            // cancelled and returns null quietly.
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist (PlaylistLoader(Playlist) + writeToFile) or reads one (PlaylistLoader() +
     * readFromFile + createPlaylist) as JSON in an app-private file, with the save time in
     * timestamp. Setting state to CANCELLED stops a read.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is set from outside, and setStateUnlessCancelled keeps it against later
         * transitions.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on one thread is seen by a read or write running on another.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in epoch ms. */
        public long timestamp;
        /**
         * Given to the saving constructor or filled by readFromFile; writeToFile needs it
         * non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readFromFile(Context context, String filename) throws IOException {
            // A loader cancelled beforehand does nothing and keeps playlist null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which the
                // IOException branch turns into FAILED and rethrows.
                final String text = readText(context.openFileInput(filename));
                // A cancel during the read stops before parsing; the state stays CANCELLED and no
                // playlist is set.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                // A file without timestamp, or holding malformed JSON, throws JSONException and
                // ends as FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setStateUnlessCancelled(LoaderState.DONE);
            } catch (JSONException e) {
                setStateUnlessCancelled(LoaderState.FAILED);
                // Wrapped so callers handle every failure as an IOException, with the JSON error
                // as its cause.
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                setStateUnlessCancelled(LoaderState.FAILED);
                throw e;
            }
        }

        public void writeToFile(Context context, String filename) throws IOException {
            // Writing needs the playlist given to PlaylistLoader(Playlist); with the no-argument
            // constructor it is null.
            setStateUnlessCancelled(LoaderState.SAVING);
            try {
                // Taken before serialising, so the saved timestamp and the field agree.
                timestamp = System.currentTimeMillis();
                final JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces an existing file of that name; try-with-resources closes
                // the stream even when the write fails.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setStateUnlessCancelled(LoaderState.DONE);
            } catch (JSONException e) {
                setStateUnlessCancelled(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                setStateUnlessCancelled(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by readFromFile, or null. */
        public Playlist createPlaylist(Context context) {
            // Null until a readFromFile completes, unless the saving constructor supplied a
            // playlist.
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void setStateUnlessCancelled(LoaderState newState) {
            // Makes CANCELLED final for every transition routed through here.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding writeToFile uses, and the stream is closed even
                // when a read fails.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json leaves out a key whose value is null, e.g. a playlist without artwork has
            // no "artwork" key.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("artist", p.artist)
                    .put("genre", p.genre).put("album", p.album).put("artwork", p.artwork)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex);
            // Saved only once shuffled; a never-shuffled playlist reads back with a null order.
            if (p.shuffleOrder != null) {
                final JSONArray order = new JSONArray();
                for (int index : p.shuffleOrder) {
                    order.put(index);
                }
                json.put("shuffleOrder", order);
            }
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type)
                        .put("artist", item.artist).put("composer", item.composer)
                        .put("conductor", item.conductor).put("album", item.album).put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The constructor derives folder from name; the next line replaces it with the saved
            // folder, or null when none was saved.
            final Playlist p = new Playlist(string(json, "id"), string(json, "name"));
            p.folder = string(json, "folder");
            p.artist = string(json, "artist");
            p.genre = string(json, "genre");
            p.album = string(json, "album");
            p.artwork = string(json, "artwork");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                        string(o, "description"), string(o, "type"));
                item.artist = string(o, "artist");
                item.composer = string(o, "composer");
                item.conductor = string(o, "conductor");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            // optJSONArray gives null for a missing key, which leaves the order to be created on
            // first shuffled use.
            final JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder[i] = order.getInt(i);
                }
            }
            // Runs after the items are added because setCurrentIndex checks against the list size;
            // any earlier, every saved index would become -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /** A value written as null is absent from the JSON; read it back as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
