package com.mivorio.dev614087.app1011986;

final class Audio572175TrackInfoCallback implements RemoteInfoTask.Callback {
	final Audio572175 this$0;
	final AudioItem val$item;

	Audio572175TrackInfoCallback(final Audio572175 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int nat) {
		// Only these error codes keep their message.
		if (nat == -3 ||
			nat == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
