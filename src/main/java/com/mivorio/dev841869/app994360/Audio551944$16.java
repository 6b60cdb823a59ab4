package com.mivorio.dev841869.app994360;

final class Audio551944$16 implements MetadataLoadTask.MetadataLoadListener {

	final Audio551944 this$0;
	final AudioItem val$item;

	Audio551944$16(Audio551944 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;

	}

	@Override
	public final void onResolved(ResolvedItem resolveditem) {
		this$0.showTrackInfo(val$item, resolveditem);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = val$item.url;
		}
	}
}
