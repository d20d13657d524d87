/*
 * Tests the background lookups behind the track-info dialog. RemoteInfoTask is run against a real
 * TrackServer, a plain JDK HttpServer and a closed port, and the listener counts, status and error
 * codes that its callback receives are checked. AssetInfoTask and FileInfoTask are run against
 * Robolectric's metadata retriever, seeded with tags or an exception for a given data source.
 * Every server and socket a test opens adds its shutdown to stops, and stopServers runs them after
 * each test, even when an assert fails.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind the track-info dialog: a stream's SHOUTcast status and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * TemporaryFolder makes fresh files and folders for each test and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final List<Runnable> stops = new ArrayList<>();

	@After
	public void stopServers() {
		for (Runnable stop : stops)
			stop.run();
	}

	/** What a stream callback was told: the errors, then the info. */
	static final class Told implements RemoteInfoTask.Callback {
		final List<String> errors = new ArrayList<>();
		TrackInfo info;
		/**
		 * onTrackInfo is expected exactly once per lookup, even when onError was called; in that
		 * case it receives null, which is why the error tests find info null.
		 */
		int infoCalls;

		@Override
		public void onTrackInfo(TrackInfo info) {
			this.info = info;
			infoCalls++;
		}

		@Override
		public void onError(String url, int code) {
			errors.add(code + " " + url);
		}
	}

	private static Told lookUp(String streamUrl) throws Exception {
		Told told = new Told();
		// get() waits for the background lookup for up to 30 seconds and throws TimeoutException
		// if it runs longer.
		new RemoteInfoTask(told).execute(streamUrl).get(30, TimeUnit.SECONDS);
		assertEquals(1, told.infoCalls);
		return told;
	}

	private TrackServer trackServer(File folder) throws Exception {
		// Port 0 lets the system choose a free port, which getPort() then reports.
		TrackServer server = new TrackServer(0, folder).start();
		stops.add(server::stop);
		return server;
	}

	private HttpServer webServer() throws Exception {
		// The server binds to loopback with no contexts, so every path, /7.html included, gets a
		// 404.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		stops.add(() -> server.stop(0));
		return server;
	}

	/** A listener of the stream: connected once the answer's first bytes arrive. */
	private Socket listen(int port) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		stops.add(() -> {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		});
		// A raw HTTP request for /stream, sent on a socket the test keeps open, so the server
		// counts it as a listener.
		socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// The read blocks until the server's answer starts, so the listener is registered before
		// the test goes on.
		assertTrue(socket.getInputStream().read() >= 0);
		return socket;
	}

	private static String read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void readsTheStatusOfALiveAndOfAnOfflineStream() throws Exception {
		File music = temp.newFolder("music");
		byte[] mp3 = new byte[4096];
		mp3[0] = (byte) 0xff; // MPEG-1 layer III frame header, 128 kbit/s
		mp3[1] = (byte) 0xfb;
		mp3[2] = (byte) 0x90;
		// The only track is named Test Song, and the lookup is expected to report that name
		// without its extension as the song title.
		Files.write(new File(music, "Test Song.mp3").toPath(), mp3);
		int port = trackServer(music).getPort();
		String stream = "http://127.0.0.1:" + port + "/stream";
		// Three listeners connect and the third leaves, which gives the expected peak of 3 and
		// current count of 2. All three come from the same loopback address, and one unique
		// listener is expected.
		listen(port);
		listen(port);
		listen(port).close();
		// The status page is polled for up to ten seconds until it shows ">2,", which is taken as
		// the closed listener having been counted out. The loop does not fail at the deadline; the
		// asserts below do.
		long deadline = System.currentTimeMillis() + 10000;
		while (!read(new URL("http://127.0.0.1:" + port + "/7.html")).contains(">2,")
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(50);

		Told live = lookUp(stream);
		assertEquals("[]", live.errors.toString());
		assertEquals(2, live.info.currentListeners);
		assertEquals(1, live.info.streamStatus);
		assertEquals(3, live.info.peakListeners);
		assertEquals(TrackServer.MAX_LISTENERS, live.info.maxListeners);
		assertEquals(1, live.info.uniqueListeners);
		assertEquals(128, live.info.bitrate);
		assertEquals("Test Song", live.info.getSongTitle());

		// A second server over an empty folder is reachable but has nothing to play: no errors,
		// status 0, no listeners and an empty title.
		Told offline = lookUp("http://127.0.0.1:" + trackServer(temp.newFolder("none")).getPort() + "/stream");
		assertEquals("[]", offline.errors.toString());
		assertEquals(0, offline.info.streamStatus);
		assertEquals(0, offline.info.currentListeners);
		assertEquals("", offline.info.getSongTitle());
	}

	@Test
	public void aServerWithoutAStatusPageIsReportedAsBadAndAnUnreachableOneIsNot() throws Exception {
		// a web server that is no SHOUTcast server: no /7.html
		String plain = "http://127.0.0.1:" + webServer().getAddress().getPort() + "/stream";
		Told told = lookUp(plain);
		// A reachable server with no status page (the 404 here) is reported as -1.
		assertEquals("[-1 " + plain + "]", told.errors.toString());
		assertNull(told.info);

		// a /7.html that holds no status line
		HttpServer other = webServer();
		// This context answers every path, /7.html included, with a page that has no status line.
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>It works, or so</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		String bad = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
		told = lookUp(bad);
		// A status page that does not parse is reported as -3.
		assertEquals("[-3 " + bad + "]", told.errors.toString());
		assertNull(told.info);

		// nothing listens: a passing failure, which the screens do not remember (-1 and -3 only)
		int closed;
		// Binding port 0 and closing the socket at once yields a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		String gone = "http://127.0.0.1:" + closed + "/stream";
		told = lookUp(gone);
		// A refused connection is reported as -2.
		assertEquals("[-2 " + gone + "]", told.errors.toString());
		assertNull(told.info);
	}

	/** Runs a tag task and hands back what its listener was given on the UI thread. */
	private static TrackMetadata tags(Function<InfoListener, AsyncTask<?, ?, ?>> started) throws Exception {
		// The sentinel titled "unset" tells a listener that was never called apart from one that
		// was handed null.
		TrackMetadata[] told = {new TrackMetadata("unset", null, null, null)};
		// get() waits for the background work. The listener is then called from onPostExecute on
		// the main thread, which the idle() below runs, so told[0] is read only after it.
		started.apply(metadata -> told[0] = metadata).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return told[0];
	}

	@Test
	public void readsTheTagsOfAnAssetAndClosesIt() throws Exception {
		File track = temp.newFile("track.mp3");
		Files.write(track.toPath(), new byte[512]);
		// The descriptor is opened read-only over 512 zero bytes; the retriever's answer comes
		// from the seeded metadata, not from these bytes.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 512);
		// Robolectric's retriever parses nothing: it answers what is set for the data source.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 512);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		TrackMetadata tags = tags(listener -> new AssetInfoTask(listener).execute(afd));
		assertEquals("Song", tags.title);
		assertEquals("Artist", tags.artist);
		assertEquals("Album", tags.album);
		assertEquals("1999", tags.year);
		// An invalid descriptor afterwards shows that the task closed the asset it was given.
		assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
	}

	@Test
	public void readsTheTagsOfAFileAndReportsNoneWhereThereAreNone() throws Exception {
		String tagged = temp.newFile("tagged.mp3").getPath();
		// For files the metadata is keyed by path, and only artist and year are set, so title and
		// album must come back null.
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		TrackMetadata tags = tags(listener -> new FileInfoTask(listener).execute(tagged));
		assertEquals("Artist", tags.artist);
		assertEquals("2001", tags.year);
		assertNull(tags.title);
		assertNull(tags.album);

		String untagged = temp.newFile("untagged.mp3").getPath();
		// A file with no tags at all yields null rather than an object whose fields are all null.
		assertNull(tags(listener -> new FileInfoTask(listener).execute(untagged)));

		String unreadable = temp.newFile("unreadable.mp3").getPath();
		// When the retriever throws on this source, the task reports null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		assertNull(tags(listener -> new FileInfoTask(listener).execute(unreadable)));
	}
}
