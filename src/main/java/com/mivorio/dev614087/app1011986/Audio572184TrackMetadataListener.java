package com.mivorio.dev614087.app1011986;

/**
 * Fills the track-info fields from the metadata and shows dialog 2, replacing progress dialog 3.
 */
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
		audio.dialogTitle = item.title;
		// Null metadata leaves the artist, song and album empty rather than keeping values from an
		// earlier track.
		if (trackMetadata != null) {
			audio.dialogArtist = trackMetadata.artist;
			audio.dialogSong = trackMetadata.title;
			audio.dialogAlbum = trackMetadata.album;
		} else {
			audio.dialogArtist = "";
			audio.dialogSong = "";
			audio.dialogAlbum = "";
		}
		audio.dialogComment = "";
		audio.dialogUrl = item.description;
		audio.prepareTrackInfo();
		audio.trackInfoVisible = true;
		audio.showInfoViews();
		// The dialog is shown last, after every field it reads has been set.
		audio.showDialog(2);
	}
}
