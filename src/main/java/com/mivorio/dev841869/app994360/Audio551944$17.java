package com.mivorio.dev841869.app994360;

final class Audio551944$17 implements TrackInfoListener {

	final Audio551944 this$0;
	final AudioItem val$item;

	Audio551944$17(Audio551944 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;

	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.fillTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDialog();
		this$0.showDialog(2);
	}
}
