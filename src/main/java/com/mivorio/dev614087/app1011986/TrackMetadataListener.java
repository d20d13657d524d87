/*
 * Receives metadata for one item and fills the activity's track-info fields from it and from the
 * item, then closes dialog 3 and the loading state before opening dialog 2.
 */
package com.mivorio.dev614087.app1011986;

final class TrackMetadataListener implements InfoListener {

	TrackMetadataListener(
			Audio572187 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showInfoViews();
		activity.showDialog(2);
	}

	private final Audio572187 activity;
	private final AudioItem item;
}
