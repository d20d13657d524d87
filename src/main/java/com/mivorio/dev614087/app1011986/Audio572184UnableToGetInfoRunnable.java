/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class Audio572184UnableToGetInfoRunnable implements Runnable {

	private final Audio572184 audio;

	Audio572184UnableToGetInfoRunnable(Audio572184 audio_) {
		audio = audio_;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
