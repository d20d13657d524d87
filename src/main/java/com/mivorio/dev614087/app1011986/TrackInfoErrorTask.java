/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	TrackInfoErrorTask(Audio572187 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio572187 activity;
}
