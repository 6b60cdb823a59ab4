package com.mivorio.dev841869.app994360;

/**
 * Copies the loaded TrackInfo into the owner's track fields, then shows dialog 2.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio551939 owner;

    AudioItemTrackInfoListener(Audio551939 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio551939.access$4500(owner);
        owner.trackTitle = item.title;
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackGenre = result.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio551939.access$4300(owner);
        owner.showTrackInfo = true;
        Audio551939.access$4700(owner);
        owner.showDialog(2);
    }
}
