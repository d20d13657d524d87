package com.mivorio.dev614087.app1011986;

final class Audio572175TrackMetadataListener implements InfoListener {
	final Audio572175 this$0;
	final AudioItem val$item;

	Audio572175TrackMetadataListener(final Audio572175 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.dismissLoadingState();
		this$0.trackInfoTitle = val$item.title;
		// Without metadata the artist, album and year become empty strings so stale values from an
		// earlier track are not shown.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showInfoViews();
		this$0.showDialog(2);
	}
}
