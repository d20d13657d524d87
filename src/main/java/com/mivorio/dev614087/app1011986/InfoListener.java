package com.mivorio.dev614087.app1011986;

/** Receives a track file's tags on the UI thread. */
interface InfoListener {
	/** @param metadata the tags, or null when the file has none or could not be read */
	void onTrackMetadata(TrackMetadata metadata);
}
