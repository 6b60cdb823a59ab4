package com.mivorio.dev841869.app994360;

/**
 * Receives metadata lookup results for one item and forwards them to the owning screen.
 */
final class Audio551942$16 implements MetadataLoadTask.MetadataLoadListener {

	final Audio551942 this$0;
	final AudioItem val$item;

	Audio551942$16(Audio551942 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;

	}

	@Override
	public final void onResolved(ResolvedItem resolveditem) {
		this$0.showTrackInfo(val$item, resolveditem);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text; every other code is dropped.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = val$item.url;
		}
	}
}
