/*
 * Callback a track tag lookup reports to on the main thread.
 */
package com.mivorio.dev841869.app994360;

/**
 * Receives the outcome of an AssetLoadTask or StreamLoadTask: the tags, or null when they could not
 * be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
