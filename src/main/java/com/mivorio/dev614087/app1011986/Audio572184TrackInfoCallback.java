package com.mivorio.dev614087.app1011986;

final class Audio572184TrackInfoCallback implements RemoteInfoTask.Callback {

	private final Audio572184 audio;
	private final AudioItem item;

	Audio572184TrackInfoCallback(Audio572184 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Only BAD_STATUS_PAGE and NO_STATUS_PAGE record the URL as failed; other failures are ignored.
		if (resultCode == RemoteInfoTask.BAD_STATUS_PAGE
				|| resultCode == RemoteInfoTask.NO_STATUS_PAGE) {
			audio.lastUrl = url;
		}
	}
}
