/*
 * Robolectric tests of Audio572181 through the AudioScreen rule: its own playlist manager, the
 * tags of a web file and a stream's status. Metadata is keyed by the web tone's URL before the
 * screen opens, because the shadow retriever reads no file. The stream test writes a saved
 * one-entry playlist at a local TrackServer first, so that entry is what the screen loads.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio572181 from the start screen: its own manager and its own track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio572181Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	@Test
	public void listsItsPlaylistThroughItsOwnManagerAndShowsAFilesTags() throws Exception {
		// Only the artist is set for the web tone's URL; the shadow retriever answers by that
		// exact key.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/audio/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		screen.open(R.string.Audio572181_activity_title);
		assertEquals(Audio572181.class, screen.activity.getClass());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(new File(screen.app.getFilesDir(), "Audio572181_playlist.json").exists());
		// This manager exposes its saved status as getStoredStatus; SAVED follows the load, the
		// expand and the save of the JSON file.
		assertEquals(PlaylistStatus.SAVED, Audio572181_PlaylistManager.getStoredStatus(screen.activity));
		// Row 1 is the web copy of the tone, keyed above.
		screen.contextMenu(1, 6);
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Tone from the web", screen.dialogText(R.id.title_text));
		assertEquals("An Artist", screen.dialogText(R.id.artist_text));
		assertEquals("The same tone, downloaded from the web.", screen.dialogText(R.id.description_text));
	}

	@Test
	public void showsTheStatusOfAStream() throws Exception {
		TrackServer server = new TrackServer(0, new File("src/main/assets")).start();
		try {
			// The started server's port is read back and written into the stream entry's URI.
			screen.savedPlaylist("Audio572181", "{\"uri\":\"http://127.0.0.1:" + server.getPort()
					+ "/stream\",\"title\":\"Live stream\",\"type\":\"STREAM\"}");
			screen.open(R.string.Audio572181_activity_title);
			screen.contextMenu(0, 6);
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			// The title joins the entry's title and the reported song title, "tone", with a blank
			// line between them.
			assertEquals("Live stream\n\ntone", screen.dialogText(R.id.title_text));
			assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
		} finally {
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop();
		}
	}
}
