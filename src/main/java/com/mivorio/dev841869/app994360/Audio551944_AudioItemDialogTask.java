/*
 * Clears dialog 3 and resets the owner's track info, then fills only the item's title and
 * description, leaves artist, album, year and shoutcast blank, marks track info as showing and
 * shows dialog 2.
 */
package com.mivorio.dev841869.app994360;

final class Audio551944_AudioItemDialogTask implements Runnable {

	final AudioItem item;
	final Audio551944 owner;

	Audio551944_AudioItemDialogTask(Audio551944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
