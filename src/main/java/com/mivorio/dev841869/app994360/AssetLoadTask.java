/*
 * Lets TrackLoadTask read tags from an asset track. The asset's byte range is handed to a
 * MediaMetadataRetriever, and the descriptor is always closed.
 */
package com.mivorio.dev841869.app994360;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, given as the AssetFileDescriptor from
 * getAssets().openFd. The descriptor is closed once the tags are read.
 */
final class AssetLoadTask extends TrackLoadTask<AssetFileDescriptor> {

    AssetLoadTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length pick out the track's bytes, because the descriptor from openFd
            // covers the whole packed file and not just this asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The finally block closes the descriptor even when setDataSource throws, and the
            // IOException still reaches the caller.
            afd.close();
        }
    }
}
