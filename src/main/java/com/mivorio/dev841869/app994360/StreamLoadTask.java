/*
 * Specialises TrackLoadTask for a remote track: its only job is to point the retriever at the
 * track's url.
 */
package com.mivorio.dev841869.app994360;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) track from its url.
 */
final class StreamLoadTask extends TrackLoadTask<String> {

    StreamLoadTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The map holds HTTP request headers; it is empty, so no extra headers are sent.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
