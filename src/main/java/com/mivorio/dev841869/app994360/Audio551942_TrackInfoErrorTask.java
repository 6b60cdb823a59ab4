/*
 * A Runnable that closes progress dialog 3 and then reports with a long toast that the track info
 * could not be read.
 */
package com.mivorio.dev841869.app994360;

import android.widget.Toast;

final class Audio551942_TrackInfoErrorTask implements Runnable {

	final Audio551942 owner;

	Audio551942_TrackInfoErrorTask(Audio551942 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
