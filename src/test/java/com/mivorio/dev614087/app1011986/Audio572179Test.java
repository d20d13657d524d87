/*
 * Robolectric tests of Audio572179 through the AudioScreen rule: its own playlist manager,
 * playback of a tapped row, a file's tags and a stream's status. The tag test keys made-up
 * metadata by the track's URL, because the shadow retriever reads no file. The stream tests point
 * a saved one-entry playlist at a local server before the screen opens. The last test counts
 * server requests to show that a stream without a status page is asked only once, even when the
 * dialog is shown again.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio572179 from the start screen: what it does its own way (its manager, its track-info helpers). */
@RunWith(RobolectricTestRunner.class)
public class Audio572179Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	@Test
	public void listsItsPlaylistThroughItsOwnManagerAndPlaysATappedTrack() throws Exception {
		screen.open(R.string.Audio572179_activity_title);
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(new File(screen.app.getFilesDir(), "Audio572179_playlist.json").exists());
		// SAVED is the status after load and expand, and the save also writes the JSON file
		// checked just before.
		assertEquals(PlaylistStatus.SAVED, Audio572179_PlaylistManager.getStatus(screen.activity));

		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		screen.run();
		// Tapping row 0 starts the player, and the now-playing title shows that track's title.
		assertTrue(screen.player.isPlaying());
		assertEquals("Tone", ((TextView) screen.activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsTheTagsOfAFile() throws Exception {
		// Robolectric's retriever reads nothing: it answers what is set for the track's URL
		String uri = "http://127.0.0.1:8765/audio/tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		// Only artist and year are set, so album stays null and its view is expected to be hidden
		// below.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		screen.open(R.string.Audio572179_activity_title);
		// Row 1 is the web copy of the tone, whose URI is the key used above.
		screen.contextMenu(1, 6);
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Tone from the web", screen.dialogText(R.id.title_text));
		assertEquals("An Artist", screen.dialogText(R.id.artist_text));
		assertEquals("2001", screen.dialogText(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
		assertEquals("The same tone, downloaded from the web.", screen.dialogText(R.id.description_text));
	}

	@Test
	public void showsTheStatusOfAStream() throws Exception {
		TrackServer server = new TrackServer(0, new File("src/main/assets")).start();
		try {
			// The started server's port is read back and written into the stream entry's URI.
			screen.savedPlaylist("Audio572179", "{\"uri\":\"http://127.0.0.1:" + server.getPort()
					+ "/stream\",\"title\":\"Live stream\",\"type\":\"STREAM\"}");
			screen.open(R.string.Audio572179_activity_title);
			screen.contextMenu(0, 6);
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			assertEquals("Live stream\n\ntone", screen.dialogText(R.id.title_text));
			// The server reports 0 current and 0 unique listeners, which gives this opening of the
			// status text.
			assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is read back with
		// getAddress().getPort() below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger asked = new AtomicInteger();
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			// Each request is counted and answered 404 with no body (length -1); RemoteInfoTask
			// maps such an answer to NO_STATUS_PAGE.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			screen.savedPlaylist("Audio572179", "{\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/stream\",\"title\":\"Live stream\",\"type\":\"STREAM\"}");
			screen.open(R.string.Audio572179_activity_title);
			screen.contextMenu(0, 6);
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			assertEquals("Live stream", screen.dialogText(R.id.title_text));
			// With no status, the status view is hidden and the title is shown alone, without a
			// song line.
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			// Exactly one request means the lookup reached the server once.
			assertEquals(1, asked.get());

			ShadowDialog.getLatestDialog().dismiss();
			// Robolectric prepares a managed dialog only when it creates it; Android does on every show
			screen.activity.removeDialog(2);
			screen.contextMenu(0, 6);
			// Also waiting for isShowing matters, because the dismissed first dialog stays the
			// latest until the new one shows.
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Live stream", screen.dialogText(R.id.title_text));
			// Still one request: showing the dialog again did not ask the server a second time.
			assertEquals(1, asked.get());
		} finally {
			// A delay of 0 stops the server without waiting for open exchanges to finish.
			server.stop(0);
		}
	}
}
