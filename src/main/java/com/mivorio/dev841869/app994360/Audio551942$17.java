package com.mivorio.dev841869.app994360;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio551942$17 implements TrackInfoListener {

	final Audio551942 this$0;
	final AudioItem val$item;

	Audio551942$17(Audio551942 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;

	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with a blank artist, album and year.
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
		// The title and description always come from the item, never from the lookup.
		this$0.trackInfoDescription = val$item.description;
		// The fields are set before the dialog is refreshed and shown, so it shows this item's
		// values.
		this$0.fillTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDialog();
		this$0.showDialog(2);
	}
}
