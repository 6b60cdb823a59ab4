/*
 * Describes one playlist track and moves it between components as a Parcelable. The type string
 * decides how the track is handled: whether it is an asset, whether it can be downloaded and
 * whether it counts as a live stream, and that last answer is fixed into StreamInfo by the
 * constructor. isSameItem compares the four constructor fields and ignores the tag fields (artist,
 * album and so on). The parcel holds the strings only, and StreamInfo is rebuilt from the type
 * when the item is read back.
 */
package com.mivorio.dev841869.app994360;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is the track type string of the resource arrays: "asset" (url is
 * a file name in the playlist's asset folder), "remote" (url is an http file), "live" (url is a live
 * stream) or "feed" (url is an RSS feed that PlaylistExpander replaces by its episodes).
 */
public class AudioItem implements Parcelable {

    /**
     * What is known about the stream behind the url. Derived from the track type.
     */
    public static class StreamInfo {
        /**
         * Fixed at construction from the type, so assigning a new type afterwards does not change
         * it.
         */
        private final boolean liveStream;

        StreamInfo(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String composer;
    public String conductor;
    public String album;
    public String year;
    public String type;
    public StreamInfo streamInfo;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        // Only "live" counts as a live stream; "remote", "asset" and "feed" all give false.
        this.streamInfo = new StreamInfo("live".equals(type));
    }

    /** An item with empty strings, matching no track of any playlist. */
    public static AudioItem empty() {
        // Every field is "" rather than null, so callers can use it without null checks.
        return new AudioItem("", "", "", "");
    }

    public boolean isAsset() {
        return "asset".equals(type);
    }

    /** A remote file, which the track cache can download; live streams are never downloadable. */
    public boolean isDownloadable() {
        // Only "remote" passes; the second test can fail only if streamInfo was replaced after
        // construction, because a "remote" type is never built as live.
        return "remote".equals(type) && !streamInfo.isLiveStream();
    }

    /** An http(s) url, which can go into share text; asset file names cannot. */
    public boolean isUrlShareable() {
        // A null url gives false, and so does an asset file name such as "intro.mp3".
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The same track: url, type, title and description all equal. Playlist.indexOfUrl is the looser
     * test by url alone.
     */
    public boolean isSameItem(AudioItem other) {
        // The tag fields (artist, composer, conductor, album, year) take no part, so two loads of
        // the same track with different tags still match.
        return other != null && equal(url, other.url) && equal(type, other.type)
                && equal(title, other.title) && equal(description, other.description);
    }

    /** Like isSameItem, but two nulls are also the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // e.g. areSame(null, null) is true while areSame(null, item) and areSame(item, null) are
        // false.
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly; streamInfo is not written, because
        // the constructor derives it from the type.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(conductor);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads return url, title,
            // description and type in the order they were written, and the constructor rebuilds
            // streamInfo from that type.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.composer = in.readString();
            item.conductor = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
