/*
 * Shows loaded track info for one item: it closes dialog 3 and fills the owner's fields from the
 * item and the result, then opens dialog 2.
 */
package com.mivorio.dev841869.app994360;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio551939 owner;

    AudioItemTrackInfoListener(Audio551939 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left empty.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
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
