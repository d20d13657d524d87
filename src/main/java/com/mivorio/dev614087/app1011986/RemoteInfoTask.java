package com.mivorio.dev614087.app1011986;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the server's /7.html page holds one
 * line "current,status,peak,max,unique,bitrate,song title". Executed with the stream's URL.
 * The callback is called on the worker thread.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	/** The server answered /7.html with an HTTP error: it is no SHOUTcast v1 server. */
	static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or the answer not read; may work another time. */
	static final int UNREACHABLE = -2;
	/** The /7.html answer is not a SHOUTcast status line. */
	static final int BAD_STATUS_PAGE = -3;

	/**
	 * Both methods run on the worker thread, and neither runs once the task is cancelled. onError,
	 * when it comes, precedes onTrackInfo.
	 */
	interface Callback {
		/** @param info the status, or null when none could be had (after {@link #onError}) */
		void onTrackInfo(TrackInfo info);

		/** @param url the stream URL the task was executed with */
		void onError(String url, int code);
	}

	private final Callback callback;

	RemoteInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		String url = urls[0];
		int error;
		TrackInfo info = null;
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port of the stream are kept, and its path and query are
			// dropped. A URL without a port gives -1, which means the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast v1 sends the status page only to browsers, the stream to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// The limit is 15 s to connect and 15 s for each read, not for the whole page.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = NO_STATUS_PAGE;
				} else {
					info = parse(read(connection.getInputStream()));
					error = info == null ? BAD_STATUS_PAGE : 0;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = UNREACHABLE;
		}
		// A cancelled task reports nothing but still returns what it read.
		if (!isCancelled()) {
			if (error != 0) {
				callback.onError(url, error);
			}
			callback.onTrackInfo(info);
		}
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// The page is always decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line of a 7.html page, or null when the page holds none. */
	private static TrackInfo parse(String html) {
		// Tags are stripped, then at most 7 parts are split off, so commas in the song title stay
		// in fields[6]. For example, "<body>12,1,40,100,9,128,Artist, Song</body>" gives the title
		// "Artist, Song".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
