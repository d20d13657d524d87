/*
 * Fills the activity's track fields with only the item's title and description, blanking artist,
 * album, year and shoutcast, then prepares the info and shows dialog 2; this is the same end state
 * FileTrackInfoCallback reaches for null metadata.
 */
package com.mivorio.dev614087.app1011986;

/**
 * Shows the track info dialog with only the title and description.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio572179 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		// The info views are shown here before the fields are filled, while FileTrackInfoCallback
		// shows them after prepareTrackInfo.
		activity.showInfoViews();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	TrackInfoFailedRunnable(Audio572179 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
