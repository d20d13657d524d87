package com.mivorio.dev614087.app1011986;

/**
 * Shows the resolved track info and remembers the stream URL of a failed lookup.
 */
final class StreamTrackInfoCallback implements RemoteInfoTask.Callback
{
 final Audio572179 activity;
 final AudioItem item;

 @Override
 public final void onError(String url, int errorCode)
 {
  // Only an answer that is no status page records the URL. UNREACHABLE does not, since the server
  // may answer later. This runs on the worker thread.
  if (errorCode == RemoteInfoTask.BAD_STATUS_PAGE || errorCode == RemoteInfoTask.NO_STATUS_PAGE) activity.lastBadHtml = url;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
  // Runs on the worker thread. The info is null after an error.
  activity.showTrackInfo(item, info);
 }

 StreamTrackInfoCallback(Audio572179 activity, AudioItem item)
 {
  this.activity = activity;
  this.item = item;
 }
}
