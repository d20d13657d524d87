package com.mivorio.dev614087.app1011986;

final class Audio572175ShowInfoRunnable implements Runnable {
	final Audio572175 this$0;
	final AudioItem val$item;

	Audio572175ShowInfoRunnable(final Audio572175 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.dismissLoadingState();
		this$0.showInfoViews();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
