/*
 * Receives the metadata load result for one audio item and passes a resolved item, together with
 * the item, to the owner's showTrackInfo.
 */
package com.mivorio.dev841869.app994360;

final class Audio551944_AudioItemLoadListener implements MetadataLoadTask.MetadataLoadListener {

	final Audio551944 owner;
	final AudioItem item;

	Audio551944_AudioItemLoadListener(Audio551944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onResolved(ResolvedItem resolvedItem) {
		owner.showTrackInfo(item, resolvedItem);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 record the item's url; any other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = item.url;
		}
	}
}
