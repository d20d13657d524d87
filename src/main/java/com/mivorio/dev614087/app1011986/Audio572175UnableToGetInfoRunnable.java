package com.mivorio.dev614087.app1011986;

import android.widget.Toast;

final class Audio572175UnableToGetInfoRunnable implements Runnable {
	final Audio572175 this$0;

	Audio572175UnableToGetInfoRunnable(final Audio572175 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
