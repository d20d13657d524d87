/*
 * Runnable that closes the "getting track info" dialog and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class Audio572175UnableToGetInfoRunnable implements Runnable {
	final Audio572175 owner;

	Audio572175UnableToGetInfoRunnable(final Audio572175 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio572175.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
