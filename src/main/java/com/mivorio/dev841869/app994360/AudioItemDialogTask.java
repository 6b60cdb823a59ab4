package com.mivorio.dev841869.app994360;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, genre and comment are
 * blanked.
 */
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
        Audio551939.access$4500(owner);
        Audio551939.access$4700(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio551939.access$4300(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
