/*
 * When track metadata arrives, it copies the item's title and description and the metadata's
 * artist, album and year into the activity's track fields, blanks the shoutcast field, and then
 * prepares and shows the info views and dialog 2.
 */
package com.mivorio.dev614087.app1011986;

/**
 * Shows the track info dialog once the track metadata has been loaded.
 */
final class FileTrackInfoCallback implements InfoListener
{
 final Audio572179 activity;
 final AudioItem item;

 FileTrackInfoCallback(Audio572179 activity, AudioItem item)
 {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public final void onTrackMetadata(TrackMetadata metadata)
 {
  activity.removeDialog(3);
  activity.dismissLoadingState();
  activity.trackTitle = item.title;
  if (metadata != null)
  {
   activity.trackArtist = metadata.artist;
   activity.trackAlbum = metadata.album;
   activity.trackYear = metadata.year;
  } else
  {
   // A null metadata result still opens the dialog, with artist, album and year set to empty
   // strings rather than left from an earlier track.
   activity.trackYear = activity.trackAlbum = activity.trackArtist = "";
  }
  activity.trackShoutcast = "";
  activity.trackDescription = item.description;
  activity.prepareTrackInfo();
  activity.showingTrackInfo = true;
  activity.showInfoViews();
  activity.showDialog(2);
 }

}
