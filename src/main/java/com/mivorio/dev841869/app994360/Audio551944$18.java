package com.mivorio.dev841869.app994360;

final class Audio551944$18 implements Runnable {

	final AudioItem val$item;
	final Audio551944 this$0;

	Audio551944$18(Audio551944 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.updateTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.fillTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
