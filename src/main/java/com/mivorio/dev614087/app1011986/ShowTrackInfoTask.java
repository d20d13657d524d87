/*
 * Shows a track's info dialog from the item alone: it closes dialog 3 and the loading state, fills
 * the activity's track fields with the item's title and description, blanks the rest, then opens
 * dialog 2.
 */
package com.mivorio.dev614087.app1011986;

final class ShowTrackInfoTask implements Runnable {
	
	ShowTrackInfoTask(
			Audio572187 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.showInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Called only after every field is set, so it works from the complete values.
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio572187 activity;
	private final AudioItem item;
}
