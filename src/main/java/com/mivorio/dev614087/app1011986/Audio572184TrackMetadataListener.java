/*
 * Takes the metadata for one track and shows the track-info dialog with id 2, after it removes
 * dialog 3 and ends the loading state. The title and description always come from the AudioItem,
 * while the artist, year and album come from the metadata, and the Shoutcast field is cleared.
 */
package com.mivorio.dev614087.app1011986;

final class Audio572184TrackMetadataListener implements InfoListener {
	private final Audio572184 audio;
	private final AudioItem item;

	Audio572184TrackMetadataListener(Audio572184 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.dismissLoadingState();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves the artist, year and album empty rather than keeping values from an
		// earlier track.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoYear = trackMetadata.year;
			audio.trackInfoAlbum = trackMetadata.album;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showInfoViews();
		audio.showDialog(2);
	}
}
