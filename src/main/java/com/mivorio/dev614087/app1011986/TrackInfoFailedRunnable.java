package com.mivorio.dev614087.app1011986;

/**
 * Shows the track info dialog with only the title and description.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio572179 this$0;
	final AudioItem item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.dismissLoadingState();
		this$0.showInfoViews();
		// Only title and description come from the item; every other field is cleared so values
		// from an earlier track do not show.
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	TrackInfoFailedRunnable(Audio572179 audio572179, AudioItem audioitem) {
		this$0 = audio572179;
		item = audioitem;
	}
}
