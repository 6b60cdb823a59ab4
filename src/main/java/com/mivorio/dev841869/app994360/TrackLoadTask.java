/*
 * Holds the retriever logic shared by the tag readers. Subclasses supply only setDataSource, which
 * decides how the source is opened. doInBackground reads the four tags on the worker thread, and
 * onPostExecute delivers them to the listener on the main thread.
 */
package com.mivorio.dev841869.app994360;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of one track with MediaMetadataRetriever on a
 * background thread and hands them to the listener, or null when the track cannot be read. A
 * cancelled task reports nothing.
 */
abstract class TrackLoadTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    final TrackInfoListener listener;

    TrackLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track given to execute. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source passed to execute is used, and execute must be given at least
            // one.
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on every path, and release is declared to throw
                // IOException on newer APIs.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener receives null when reading failed, so it must handle that as well as a
        // result.
        listener.onTrackInfoLoaded(info);
    }
}
