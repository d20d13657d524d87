/*
 * Passes a RemoteInfoTask result for one item to the owner: track info goes to showTrackInfo, and
 * an error can record the failing URL in lastBadHtml.
 */
package com.mivorio.dev614087.app1011986;

final class Audio572175TrackInfoCallback implements RemoteInfoTask.Callback {
	final Audio572175 owner;
	final AudioItem item;

	Audio572175TrackInfoCallback(final Audio572175 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only these error codes keep their URL.
		if (code == RemoteInfoTask.BAD_STATUS_PAGE ||
			code == RemoteInfoTask.NO_STATUS_PAGE) {
			owner.lastBadHtml = url;
		}
	}
}
