package com.mivorio.dev614087.app1011986;

/**
 * Receives track info for one item and hands it to the activity; errors only record the stream URL as
 * the last URL.
 */
final class TrackInfoCallback implements RemoteInfoTask.Callback {

	TrackInfoCallback(
			Audio572187 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the URL; other error codes are ignored.
		if(code == RemoteInfoTask.BAD_STATUS_PAGE ||
		   code == RemoteInfoTask.NO_STATUS_PAGE) {
			activity.lastUrl = url;
		}
	}
	
	private final Audio572187 activity;
	private final AudioItem item;
}
