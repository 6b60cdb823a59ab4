package com.mivorio.dev841869.app994360;

import android.widget.Toast;

final class Audio551942$19 implements Runnable {

	final Audio551942 this$0;

	Audio551942$19(Audio551942 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
