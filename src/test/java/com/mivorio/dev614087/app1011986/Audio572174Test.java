/*
 * Robolectric tests that open Audio572174 through the AudioScreen rule and check its own playlist
 * manager and track-info dialog. The first test uses the bundled playlist, which is loaded,
 * expanded and saved. The second writes a saved playlist with a single stream entry at a local
 * TrackServer before the screen opens. It then reads the stream status shown in the dialog.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audio screen Audio572174, opened from the start screen: what it does not share with
 * Audio572175, its own playlist manager and its own track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio572174Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();


	@Test
	public void listsItsPlaylistThroughItsOwnManagerAndShowsAnAssetsInfo() throws Exception {
		screen.open(R.string.Audio572174_activity_title);
		assertEquals(Audio572174.class, screen.activity.getClass());
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		// SAVED is the status after load and expand, and the save also writes the JSON file
		// checked next.
		assertEquals(PlaylistStatus.SAVED, Audio572174_PlaylistManager.getStatus(screen.activity));
		assertTrue(new File(screen.app.getFilesDir(), "Audio572174_playlist.json").exists());
		screen.contextMenu(0, 6);
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Tone", screen.dialogText(R.id.title_text));
		assertEquals("A one-second tone bundled with the app.", screen.dialogText(R.id.description_text));
	}

	@Test
	public void showsAStreamsStatusThroughItsStreamCallback() throws Exception {
		TrackServer server = new TrackServer(0, new File("src/main/assets")).start();
		try {
			// The port is read back from the started server and written into the entry's URI.
			screen.savedPlaylist("Audio572174", "{\"uri\":\"http://127.0.0.1:" + server.getPort()
					+ "/stream\",\"title\":\"Live stream\",\"description\":\"A live radio stream.\",\"type\":\"STREAM\"}");
			screen.open(R.string.Audio572174_activity_title);
			screen.contextMenu(0, 6);
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			// The dialog title joins the entry's title and the song title the server reports,
			// "tone", with a blank line between them.
			assertEquals("Live stream\n\ntone", screen.dialogText(R.id.title_text));
			assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
			assertEquals("A live radio stream.", screen.dialogText(R.id.description_text));
		} finally {
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop();
		}
	}
}
