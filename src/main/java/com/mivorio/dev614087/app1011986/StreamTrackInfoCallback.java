package com.mivorio.dev614087.app1011986;

/**
 * Shows the resolved track info and remembers the path of a failed lookup.
 */
final class StreamTrackInfoCallback implements RemoteInfoTask.Callback
{
 final Audio572179 this$0;
 final AudioItem item;

 @Override
 public final void onError(String path, int errorCode)
 {
  // Error codes -3 and -1 are the ones whose path is kept as lastBadHtml.
  if (errorCode == -3 || errorCode == -1) this$0.lastBadHtml = path;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
  this$0.showTrackInfo(item, info);
 }

 StreamTrackInfoCallback(Audio572179 audio572179, AudioItem audioitem)
 {
  this$0 = audio572179;
  item = audioitem;
 }
}
