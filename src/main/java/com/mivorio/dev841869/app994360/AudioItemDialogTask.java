/*
 * A Runnable that closes dialog 3 and opens dialog 2 on the owner, filled with the item's title
 * and description. The artist, album, year and shoutcast fields are left empty.
 */
package com.mivorio.dev841869.app994360;

final class AudioItemDialogTask implements Runnable {
    final AudioItem item;
    final Audio551939 owner;

    AudioItemDialogTask(Audio551939 owner, AudioItem item) {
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
