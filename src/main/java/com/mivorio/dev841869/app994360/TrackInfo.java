/*
 * Plain tag holder filled by TrackLoadTask.
 */
package com.mivorio.dev841869.app994360;

/**
 * The tags read from a track file. A tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
