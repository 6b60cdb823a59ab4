/*
 * Handles the result of a tag load for one item. It closes progress dialog 3, clears the pending
 * lookup, and copies artist, album and year from the TrackInfo, leaving them blank for a null
 * result. It then shows dialog 2, with the stream field always empty.
 */
package com.mivorio.dev841869.app994360;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio551942_AudioItemTrackInfoListener implements TrackInfoListener {

	final Audio551942 owner;
	final AudioItem item;

	Audio551942_AudioItemTrackInfoListener(Audio551942 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with a blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A tag load carries no stream data, so this field is cleared for every result, including
		// a successful one.
		owner.trackInfoShoutcast = "";
		// The title and description always come from the item, never from the lookup.
		owner.trackInfoDescription = item.description;
		// The fields are set before the dialog is refreshed and shown, so it shows this item's
		// values.
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);
	}
}
