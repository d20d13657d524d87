package com.mivorio.dev614087.app1011986;

/**
 * A stream's status as a SHOUTcast v1 server reports it in its /7.html page:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, in that order.
 */
final class TrackInfo {
	/**
	 * Callers compare with this by identity, so a server line of all zeros and an empty title is
	 * still a different object.
	 */
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while a source is streaming. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * Set from the split line, so it is never null when it comes from a parsed page.
	 */
	private final String songTitle;

	TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no info" instance; callers compare with it by identity. */
	static TrackInfo empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
