package com.mivorio.dev614087.app1011986;

/**
 * Receives track info for one item and hands it to the activity; errors only record the message as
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
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(code == -3 ||
		   code == -1) {
			activity.lastUrl = message;
		}
	}
	
	private final Audio572187 activity;
	private final AudioItem item;
}
