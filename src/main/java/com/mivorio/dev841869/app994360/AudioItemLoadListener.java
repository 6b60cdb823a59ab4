/*
 * Gets the result of a metadata load for one item: success passes to the owner's showTrackInfo.
 * Error codes -3 and -1 record the item's URL in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev841869.app994360;

final class AudioItemLoadListener implements MetadataLoadTask.MetadataLoadListener {
    final AudioItem item;
    final Audio551939 owner;

    AudioItemLoadListener(Audio551939 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedItem resolvedItem) {
        owner.showTrackInfo(item, resolvedItem);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = item.url;
        }
    }
}
