/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever. The tags, or null when
 * reading fails, go to the listener on the UI thread.
 */
package com.mivorio.dev614087.app1011986;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file, executed with its path or its http(s) URL. */
class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
	private final InfoListener listener;

	FileInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network sources must use the overload of setDataSource that takes a header map; an
			// empty map sends no extra headers.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Releasing in finally frees the retriever's native resources even after a failure;
			// newer platform versions declare that release() throws IOException.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onTrackMetadata(metadata);
	}
}
