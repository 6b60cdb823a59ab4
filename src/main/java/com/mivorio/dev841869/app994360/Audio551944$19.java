package com.mivorio.dev841869.app994360;

import android.widget.Toast;

final class Audio551944$19 implements Runnable {

	final Audio551944 this$0;

	Audio551944$19(Audio551944 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
