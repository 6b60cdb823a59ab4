/*
 * Holds one parsed status-page reading of a live stream as immutable fields. A lookup that fails
 * or is skipped returns the shared EMPTY instance instead of null, so callers can test it by
 * identity.
 */
package com.mivorio.dev841869.app994360;

/**
 * What a live stream's server reports on its Shoutcast status page: the stream status, listener
 * counts, bitrate and the song now playing. empty() is the one instance that marks a failed or
 * skipped lookup, and callers compare against it with ==.
 */
final class ResolvedItem {
    /**
     * All zeros and an empty title, so a caller that reads EMPTY's fields without testing identity
     * sees an offline stream with no listeners.
     */
    private static final ResolvedItem EMPTY = new ResolvedItem(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 means the stream is offline, anything else online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private with a getter, unlike the numeric fields; EMPTY's title is "" rather than null.
     */
    private final String songTitle;

    /** The arguments come in the order of the status page. */
    ResolvedItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ResolvedItem empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
