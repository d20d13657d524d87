/*
 * Shows track info for an item that has no fetched metadata: it removes dialog 3, leaves the
 * loading state, takes the title and description from the item, blanks the artist, album, year and
 * Shoutcast fields, then shows dialog 2.
 */
package com.mivorio.dev614087.app1011986;

final class EmptyTrackInfoRunnable implements Runnable {

    EmptyTrackInfoRunnable(Audio572181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissLoadingState();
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

    final Audio572181 activity;
    final AudioItem item;
}
