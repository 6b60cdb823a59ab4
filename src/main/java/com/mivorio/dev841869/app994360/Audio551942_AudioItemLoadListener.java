/*
 * Connects a MetadataLoadTask back to its screen for one item. A resolved result goes to
 * owner.showTrackInfo together with the item. An error with code -3 or -1 stores the item's url in
 * owner.lastBadHtml, and any other error changes nothing.
 */
package com.mivorio.dev841869.app994360;

/**
 * Receives metadata lookup results for one item and forwards them to the owning screen.
 */
final class Audio551942_AudioItemLoadListener implements MetadataLoadTask.MetadataLoadListener {

	final Audio551942 owner;
	final AudioItem item;

	Audio551942_AudioItemLoadListener(Audio551942 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onResolved(ResolvedItem resolvedItem) {
		owner.showTrackInfo(item, resolvedItem);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the text; every other code is dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = item.url;
		}
	}
}
