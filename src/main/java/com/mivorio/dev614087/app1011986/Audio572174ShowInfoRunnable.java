package com.mivorio.dev614087.app1011986;

final class Audio572174ShowInfoRunnable implements Runnable {
	final Audio572174 owner;
	final AudioItem item;

	Audio572174ShowInfoRunnable(Audio572174 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.dismissLoadingState();
		owner.showInfoViews();

		// This is the fallback with no metadata: only the title and URL come from the item, and
		// every other field is blanked.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();

		// Set before showDialog(2), so the owner treats the info dialog as open.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
