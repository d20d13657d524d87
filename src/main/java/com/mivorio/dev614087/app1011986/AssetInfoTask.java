/*
 * Runs on a TrackInfoTask worker to read the tags of an asset through MediaMetadataRetriever. It
 * hands the result, or null when a runtime error occurs, to the listener on the main thread.
 */
package com.mivorio.dev614087.app1011986;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, executed with its opened descriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final InfoListener listener;

	AssetInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are both released on every path, so a caller must
			// not use the descriptor after execute.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onTrackMetadata(metadata);
	}
}
