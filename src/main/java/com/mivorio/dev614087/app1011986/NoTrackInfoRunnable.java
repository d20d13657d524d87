package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

/**
 * Unable to show any track info, indicate error in toast message.
 */
final class NoTrackInfoRunnable implements Runnable
{
 final Audio572179 activity;

 @Override
 public final void run()
 {
  // Dialog 3 is removed here as on the success path, so it does not stay up after the error toast.
  activity.removeDialog(3);
  Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }

 NoTrackInfoRunnable(Audio572179 activity)
 {
  this.activity = activity;
 }
}
