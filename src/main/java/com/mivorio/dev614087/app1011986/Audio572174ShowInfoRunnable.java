/*
 * Removes the owner's progress dialog, fills its track info fields from the audio item alone and
 * shows the track info dialog.
 */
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
		owner.removeDialog(Audio572174.DIALOG_GETTING_TRACK_INFO);
		owner.dismissLoadingState();
		owner.showInfoViews();

		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast have no source here, so they are cleared, overwriting
		// any earlier values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();

		// Set before the info dialog is shown, so the owner treats it as open.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio572174.DIALOG_TRACK_INFO);
	}
}
