package com.mivorio.dev614087.app1011986;

import android.media.MediaMetadataRetriever;

/** A track file's tags; a tag the file lacks is null. */
final class TrackMetadata {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source, or null when it has none of them. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the file lacks.
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file without any of the four tags gives null rather than an all-null object. A file
		// with one tag gives an object whose other tags are null.
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		return new TrackMetadata(title, artist, album, year);
	}
}
