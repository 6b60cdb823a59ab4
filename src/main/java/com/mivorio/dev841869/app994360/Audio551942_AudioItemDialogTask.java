/*
 * A Runnable that closes progress dialog 3 and clears the pending lookup. It then opens info
 * dialog 2 with only the item's own title and description, and every field that a lookup would
 * fill is left blank.
 */
package com.mivorio.dev841869.app994360;

/**
 * Shows the dialog with only the item's title and description. Artist, album, year and Shoutcast
 * stay blank.
 */
final class Audio551942_AudioItemDialogTask implements Runnable {

	final AudioItem item;
	final Audio551942 owner;

	Audio551942_AudioItemDialogTask(Audio551942 owner, AudioItem item) {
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
