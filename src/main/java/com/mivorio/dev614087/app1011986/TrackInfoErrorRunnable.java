/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio572181 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio572181 activity;
}
