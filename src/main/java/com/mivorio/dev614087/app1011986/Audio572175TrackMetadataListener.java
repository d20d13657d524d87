/*
 * When metadata arrives, closes the pending dialog, fills the owner's track-info fields from the
 * item and the metadata, marks track info as showing, and opens the track-info dialog.
 */
package com.mivorio.dev614087.app1011986;

final class Audio572175TrackMetadataListener implements InfoListener {
	final Audio572175 owner;
	final AudioItem item;

	Audio572175TrackMetadataListener(final Audio572175 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		owner.removeDialog(Audio572175.DIALOG_GETTING_TRACK_INFO);
		owner.dismissLoadingState();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set blank.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showInfoViews();
		owner.showDialog(Audio572175.DIALOG_TRACK_INFO);
	}
}
