/*
 * Removes the owner's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class Audio572174UnableToGetInfoRunnable implements Runnable {
	final Audio572174 owner;

	Audio572174UnableToGetInfoRunnable(Audio572174 audio) {
		super();
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio572174.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
