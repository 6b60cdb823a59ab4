/*
 * Shows loaded track info for one audio item: it removes dialog 3, resets the owner's fields,
 * fills the title and description from the item and the artist, album and year from the track
 * info, then shows dialog 2.
 */
package com.mivorio.dev841869.app994360;

final class Audio551944_AudioItemTrackInfoListener implements TrackInfoListener {

	final Audio551944 owner;
	final AudioItem item;

	Audio551944_AudioItemTrackInfoListener(Audio551944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null track info leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);
	}
}
