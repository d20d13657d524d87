package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

	/** Long-presses the track's row, picks "Track info" and waits for the lookup it starts. */
	private String[] trackInfo(int position) throws Exception {
		screen.list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// the lookups run one after another: this one ends after the screen's
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		return new String[] {((TextView) info.findViewById(R.id.title_text)).getText().toString(),
				((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString(),
				((TextView) info.findViewById(R.id.description_text)).getText().toString()};
	}

	@Test
	public void listsItsPlaylistThroughItsOwnManager() throws Exception {
		screen.open(R.string.Audio572174_activity_title);
		assertEquals(Audio572174.class, screen.activity.getClass());
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(screen.services.containsKey(Audio572174_PlaylistManager.class));
		assertEquals(PlaylistStatus.SAVED, Audio572174_PlaylistManager.getStatus(screen.activity));
		assertTrue(new File(screen.app.getFilesDir(), "Audio572174_playlist.json").exists());
	}

	@Test
	public void showsAnAssetsInfoThroughItsMetadataHelper() throws Exception {
		screen.open(R.string.Audio572174_activity_title);
		// the helper fills the last section with the track's location
		assertEquals(Arrays.asList("Tone", "", "tone.wav"), Arrays.asList(trackInfo(0)));
	}

	@Test
	public void showsAStreamsStatusThroughItsStreamCallback() throws Exception {
		TrackServer server = new TrackServer(8765, new File("src/main/assets")).start();
		try {
			screen.open(R.string.Audio572174_activity_title);
			String[] info = trackInfo(2);
			assertTrue(info[0], info[0].startsWith("Live stream"));
			assertTrue(info[1], info[1].startsWith(screen.activity.getString(R.string.metadata_status_online)));
			assertEquals("A live radio stream.", info[2]);
		} finally {
			server.stop();
		}
	}
}
