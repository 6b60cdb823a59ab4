/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev841869.app994360;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio551939 owner;

    TrackInfoErrorTask(Audio551939 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
