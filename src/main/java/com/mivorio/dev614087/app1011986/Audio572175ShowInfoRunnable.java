/*
 * Runnable that closes the "getting track info" dialog and then shows the track-info dialog filled
 * only from the item's title and description, with artist, album, year and shoutcast set blank.
 */
package com.mivorio.dev614087.app1011986;

final class Audio572175ShowInfoRunnable implements Runnable {
	final Audio572175 owner;
	final AudioItem item;

	Audio572175ShowInfoRunnable(final Audio572175 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio572175.DIALOG_GETTING_TRACK_INFO);
		owner.dismissLoadingState();
		owner.showInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio572175.DIALOG_TRACK_INFO);
	}
}
