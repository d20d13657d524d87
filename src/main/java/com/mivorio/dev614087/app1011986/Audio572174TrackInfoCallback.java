package com.mivorio.dev614087.app1011986;

/**
 * Routes the result of a remote info lookup for one item back to its owner.
 */
final class Audio572174TrackInfoCallback implements RemoteInfoTask.Callback {
	final Audio572174 owner;
	final AudioItem item;

	Audio572174TrackInfoCallback(Audio572174 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Hands the fetched stream info to the owner together with the item it was requested for.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two error codes store the stream URL; all other errors are dropped without
		// effect.
		if (code == RemoteInfoTask.BAD_STATUS_PAGE || code == RemoteInfoTask.NO_STATUS_PAGE) {
			owner.lastBadHtml = url;
		}
	}
}
