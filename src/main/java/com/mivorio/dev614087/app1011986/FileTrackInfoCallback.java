package com.mivorio.dev614087.app1011986;

/**
 * Shows the track info dialog once the track metadata has been loaded.
 */
final class FileTrackInfoCallback implements InfoListener
{
 final Audio572179 this$0;
 final AudioItem item;

 FileTrackInfoCallback(Audio572179 audio572179, AudioItem audioitem)
 {
  this$0 = audio572179;
  item = audioitem;
 }

 @Override
 public final void onTrackMetadata(TrackMetadata trackmetadata)
 {
  // Dialog 3 is removed before dialog 2 is shown with the loaded info.
  this$0.removeDialog(3);
  this$0.dismissLoadingState();
  this$0.trackTitle = item.title;
  if (trackmetadata != null)
  {
   this$0.trackArtist = trackmetadata.artist;
   this$0.trackAlbum = trackmetadata.album;
   this$0.trackYear = trackmetadata.year;
  } else
  {
   // Missing metadata leaves artist, album and year as empty strings rather than null.
   this$0.trackYear = this$0.trackAlbum = this$0.trackArtist = "";
  }
  // The Shoutcast field is always cleared, since this path shows file tags only.
  this$0.trackShoutcast = "";
  this$0.trackDescription = item.description;
  this$0.prepareTrackInfo();
  this$0.showingTrackInfo = true;
  this$0.showInfoViews();
  this$0.showDialog(2);
 }

}
