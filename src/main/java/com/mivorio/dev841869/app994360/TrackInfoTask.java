package com.mivorio.dev841869.app994360;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (MetadataLoadTask, AssetLoadTask, StreamLoadTask), so a
 * screen can hold whichever one is running in one field and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
