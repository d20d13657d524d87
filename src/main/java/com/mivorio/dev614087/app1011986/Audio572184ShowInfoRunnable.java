package com.mivorio.dev614087.app1011986;

/**
 * Shows the track-info dialog with only the title and description, clearing every metadata field.
 */
final class Audio572184ShowInfoRunnable implements Runnable {
	private final Audio572184 audio;
	private final AudioItem item;

	Audio572184ShowInfoRunnable(Audio572184 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}

	@Override
	public final void run() {
		// Progress dialog 3 is removed and the lookup ended before dialog 2 opens.
		audio.removeDialog(3);
		audio.dismissLoadingState();
		audio.showInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
