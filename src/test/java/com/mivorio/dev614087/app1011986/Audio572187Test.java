/*
 * Checks the Audio572187 screen through the AudioScreen rule. Its playlist should be loaded and
 * expanded into its own file with three rows, a tapped row should play on AudioService, and the
 * Track info entry of a row's context menu should show a file's tags or a stream's status. Unlike
 * AudioScreen.contextMenu, trackInfo picks the menu's first item by position and dismisses the
 * dialog afterwards, so one test can ask for info several times. The last test uses this to see
 * the stream's dialog fall back to the item's own text once the local TrackServer is stopped.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The audio screen Audio572187, opened from the start screen: what differs from Audio572175. */
@RunWith(RobolectricTestRunner.class)
public class Audio572187Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	/** Picks Track info from a row's context menu and waits for the info dialog. */
	private Dialog trackInfo(int row) throws Exception {
		// ContextMenuBuilder is internal API, so it is reached by reflection from its class name
		// and built with the activity as its Context.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen.activity);
		screen.list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// The first item must be Track info; if the menu order changes, the title check fails here
		// instead of a wrong entry being picked.
		MenuItem item = menu.getItem(0);
		assertEquals(screen.activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
		screen.activity.onContextItemSelected(item);
		// Polls for up to 20 s, idling the main looper every 20 ms so results posted from
		// background work reach the dialog.
		long deadline = System.currentTimeMillis() + 20000;
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		// removeDialog drops the activity's managed dialog with this id, so the next request
		// builds it again with fresh content instead of reusing this one.
		screen.activity.removeDialog(2);
		return dialog;
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view gives null, so a test can assert that a field is not shown at all.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listsItsPlaylistThroughItsOwnManagerAndPlaysATappedTrack() throws Exception {
		screen.open(R.string.Audio572187_activity_title);
		assertEquals(Audio572187.class, screen.activity.getClass());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(new File(screen.app.getFilesDir(), "Audio572187_playlist.json").exists());
		assertEquals(3, screen.list().getAdapter().getItemCount());
		// Row 1 is the web track; run hands the resulting start request to AudioService before
		// isPlaying is checked.
		screen.list().findViewHolderForAdapterPosition(1).itemView.performClick();
		screen.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Tone from the web", ((TextView) screen.activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsAFilesTagsAndTheStreamsStatusThenOnlyTheItemWhenTheServerIsGone() throws Exception {
		TrackServer server = new TrackServer(0, new File("src/main/assets")).start();
		// Row 0 is a file entry and row 1 the stream on this run's port; the file is written
		// before open so the manager loads these two items.
		screen.savedPlaylist("Audio572187", "{\"uri\":\"http://127.0.0.1:8765/audio/tone.wav\",\"title\":\"Tone from the web\","
				+ "\"description\":\"The same tone, downloaded from the web.\",\"type\":\"FILE\"}", "{\"uri\":\"http://127.0.0.1:"
				+ server.getPort() + "/stream\",\"title\":\"Live stream\",\"description\":\"A live radio stream.\",\"type\":\"STREAM\"}");
		screen.open(R.string.Audio572187_activity_title);
		// Registered after open but before trackInfo, because the retriever is read when the info
		// dialog is requested.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/audio/tone.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		Dialog tags = trackInfo(0);
		assertEquals("Tone from the web", shown(tags, R.id.title_text));
		assertEquals("The Artist", shown(tags, R.id.artist_text));
		assertEquals("The same tone, downloaded from the web.", shown(tags, R.id.description_text));
		try {
			Dialog status = trackInfo(1);
			assertEquals("Live stream\n\ntone", shown(status, R.id.title_text));
			assertTrue(shown(status, R.id.shoutcast_text).startsWith(screen.activity.getString(R.string.metadata_status_online)));
		} finally {
			server.stop();
		}
		// With the server stopped, the stream's dialog is expected to show only the plain title,
		// no status view, and the description from the playlist.
		Dialog gone = trackInfo(1);
		assertEquals("Live stream", shown(gone, R.id.title_text));
		assertNull(shown(gone, R.id.shoutcast_text));
		assertEquals("A live radio stream.", shown(gone, R.id.description_text));
	}
}
