package com.mivorio.dev614087.app1011986;

final class EmptyTrackInfoRunnable implements Runnable {

    EmptyTrackInfoRunnable(Audio572181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's own title and description, all metadata
        // fields empty.
        activity.removeDialog(3);
        Audio572181.access$5300(activity);
        Audio572181.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio572181.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio572181 activity;
    final AudioItem item;
}
