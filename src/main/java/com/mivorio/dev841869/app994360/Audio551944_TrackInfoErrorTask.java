/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, using the owner as
 * the context.
 */
package com.mivorio.dev841869.app994360;

import android.widget.Toast;

final class Audio551944_TrackInfoErrorTask implements Runnable {

	final Audio551944 owner;

	Audio551944_TrackInfoErrorTask(Audio551944 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
