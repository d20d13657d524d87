package com.mivorio.dev614087.app1011986;

/**
 * Receives tag metadata for one item and swaps the progress dialog for the info dialog. A null
 * result still opens the dialog, with the tag fields blank.
 */
final class Audio572174TrackMetadataListener implements InfoListener {
	final Audio572174 owner;
	final AudioItem item;

	Audio572174TrackMetadataListener(Audio572174 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.removeDialog(Audio572174.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog is removed before the info fields are filled and the info dialog is
		// shown.
		owner.dismissLoadingState();

		owner.trackInfoTitle = item.title;
		// Without metadata, the artist, album and year fields are blanked rather than keeping
		// values from an earlier track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Stream status is never filled on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();

		// Set before the info dialog is shown, so the owner treats the info dialog as open.
		owner.showingTrackInfo = true;
		owner.showInfoViews();
		owner.showDialog(Audio572174.DIALOG_TRACK_INFO);
	}
}
