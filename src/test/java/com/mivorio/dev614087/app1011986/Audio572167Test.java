package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The audio screen Audio572167, opened from the start screen: what it does its own way. */
@RunWith(RobolectricTestRunner.class)
public class Audio572167Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	/** Long-presses a row and picks the entry with this title from the context menu. */
	private void contextMenu(int position, int titleId) throws Exception {
		// Long-pressing a row makes the adapter ask the screen to build the context menu.
		screen.list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		// Idling the main looper lets the menu dialog show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		// An entry that is not in the menu runs the index past the adapter and fails the test.
		while (!screen.activity.getString(titleId).equals(items.getAdapter().getItem(i).toString()))
			i++;
		shadowOf(items).performItemClick(i);
		screen.run();
	}

	/** The title and description the track-info dialog shows once the lookup has ended. */
	private String trackInfo() throws Exception {
		// The lookup runs on a worker thread, so this polls for up to 200 × 50 ms = 10 s. Each
		// pass idles the main looper so posted results get through.
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / "
				+ ((TextView) dialog.findViewById(R.id.description_text)).getText();
	}

	@Test
	public void listsItsPlaylistThroughItsOwnManagerAndPlaysATappedTrack() throws Exception {
		screen.open(R.string.Audio572167_activity_title);
		assertEquals(3, screen.list().getAdapter().getItemCount());
		// The screen's own manager must have both loaded and expanded the playlist.
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(new File(screen.app.getFilesDir(), "Audio572167_playlist.json").exists());
		// The status is stored as PlaylistStatus.name() under the manager's own preferences file.
		assertEquals("SAVED", screen.app.getSharedPreferences(
				"com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager", 0).getString("STATUS", null));

		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		screen.run();
		assertTrue(screen.player.isPlaying());
		// The playing playlist is identified by the screen's class name.
		assertEquals(Audio572167.class.getName(), screen.player.getPlaylist().id);
		assertEquals("Tone", ((TextView) screen.activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsAnAssetsInfoAndTheBareInfoWhenTheAssetIsGone() throws Exception {
		screen.open(R.string.Audio572167_activity_title);
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Tone / A one-second tone bundled with the app.", trackInfo());

		// The saved playlist names an asset the app no longer has: loaded back on the next start,
		// its lookup fails, and this screen shows the title and description, not an error toast.
		screen.controller.pause().stop().destroy();
		screen.run();
		File saved = new File(screen.app.getFilesDir(), "Audio572167_playlist.json");
		// Only the quoted asset name is replaced, so the rest of the JSON is unchanged.
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
				.replace("\"tone.wav\"", "\"gone.wav\"").getBytes(StandardCharsets.UTF_8));
		screen.handled.clear();
		screen.open(R.string.Audio572167_activity_title);
		assertTrue(screen.handled.contains("LOAD"));
		// The rewritten name proves the list came from the saved file.
		assertEquals("gone.wav", ((AudioItem) ((PlaylistAdapter) screen.list().getAdapter()).getItem(0)).uri);
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Tone / A one-second tone bundled with the app.", trackInfo());
		// The failed lookup leads to the bare-info dialog, and no toast appears.
		assertNull(ShadowToast.getLatestToast());
	}
}
