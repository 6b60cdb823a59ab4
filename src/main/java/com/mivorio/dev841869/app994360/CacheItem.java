/*
 * Holds the mutable state of one cache key, with public fields that callers read and set directly.
 */
package com.mivorio.dev841869.app994360;

/**
 * One tracked key of the audio cache: whether its file is downloaded, the bare name of that file
 * inside the cache directory, its status, its download progress and its saved playback position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /**
     * "" rather than null means no file yet, so callers can build paths without a null check.
     */
    public String localFileName = "";
    public Status status = Status.NONE;
    public int progress;
    /**
     * In ms, as a long, unlike the int positions of MediaPlayer.
     */
    public long playbackPosition;

    /**
     * An item for a key that is not tracked: not downloaded, no file name, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
