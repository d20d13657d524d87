/*
 * Fills the activity's track fields when metadata for an item arrives. The title and description
 * come from the item, and the artist, album and year come from the metadata, or are blank when it
 * is null. The Shoutcast field is always blank. It then sets showingTrackInfo, shows the info
 * views and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev614087.app1011986;

final class TrackMetadataCallback implements InfoListener {

    TrackMetadataCallback(Audio572181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.trackTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showInfoViews();
        activity.showDialog(2);
    }

    final Audio572181 activity;
    final AudioItem item;
}
