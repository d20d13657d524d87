package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The audio screen Audio572175, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio572175Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	/**
	 * The cast fails if the id is not a TextView.
	 */
	private String text(int id) {
		return ((TextView) screen.activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
	 */
	private boolean shown(int id) {
		return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsItsPlaylistAndLoadsItBackOnTheNextStart() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(new File(screen.app.getFilesDir(), "Audio572175_playlist.json").exists());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		// Pausing, stopping and destroying ends the screen, so the second open below is a real
		// next start.
		screen.controller.pause().stop().destroy();
		screen.handled.clear();
		screen.open(R.string.Audio572175_activity_title);
		// On the next start the saved file is enough: it is loaded, and the playlist is not
		// expanded again.
		assertTrue(screen.handled.contains("LOAD"));
		assertFalse(screen.handled.contains("EXPAND"));
		assertEquals(3, screen.list().getAdapter().getItemCount());
	}

	@Test
	public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		// Playback is checked only after the work the tap started has run.
		screen.run();
		assertTrue(screen.player.isPlaying());
		assertTrue(text(R.id.track_title).contains("Tone"));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		// A change marked as made by the user (fromUser true) seeks: 4000 ms becomes position 4000
		// and shows as 0:04.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		// The seek and the label update run on the main looper, so it is idled before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, screen.player.getPosition());
		assertEquals("0:04", text(R.id.time_current));

		screen.click(R.id.pause);
		assertTrue(shown(R.id.play));
		// Two reads 500 ms apart must see opposite states, so a change to the blink interval
		// breaks this check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		boolean first = shown(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the elapsed time blinks while paused", first != shown(R.id.time_current));

		screen.click(R.id.play);
		assertTrue(screen.player.isPlaying());
		screen.click(R.id.next);
		// next and prev each move the playlist index by one.
		assertEquals(1, screen.player.getPlaylist().getCurrentIndex());
		screen.click(R.id.prev);
		assertEquals(0, screen.player.getPlaylist().getCurrentIndex());
		// After prev, row 0 is again the highlighted row.
		assertTrue(screen.list().findViewHolderForAdapterPosition(0).itemView.isActivated());
		screen.menu(R.id.stop);
		assertTrue(screen.player.isStopped());
		// Stop also sets the elapsed time back to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		screen.run();
		// Chosen modes must reach the player and be stored as enum names.
		screen.menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		// The preference file is named after AudioActivity, not after Audio572175.
		SharedPreferences prefs = screen.app.getSharedPreferences("com.mivorio.dev614087.app1011986.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		Menu menu = shadowOf(screen.activity).getOptionsMenu();
		// The checked menu items are set from the current modes when the menu is prepared.
		screen.activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithProgressShown() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		// Looked up before the click: during the refresh the item carries an action view, which is
		// removed once EXPAND has run.
		MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
		// Cleared so the list below holds only what the refresh caused.
		screen.handled.clear();
		assertTrue(shadowOf(screen.activity).clickMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		screen.run();
		// A refresh expands again with no LOAD.
		assertEquals(Arrays.asList("EXPAND"), screen.handled);
		assertEquals(null, refresh.getActionView());
		// Nothing has been played yet, so there is no current track and only a toast is shown.
		screen.menu(R.id.goto_current_track);
		assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlaying() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		screen.run();
		screen.menu(R.id.share);
		Intent send = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is "Listening to " followed by the current track's title.
		assertEquals("Listening to Tone", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTheStatusOfAStream() throws Exception {
		TrackServer server = new TrackServer(0, new File("src/main/assets")).start();
		try {
			screen.savedPlaylist("Audio572175", "{\"uri\":\"http://127.0.0.1:" + server.getPort()
					+ "/stream\",\"title\":\"Live stream\",\"description\":\"A live radio stream.\",\"type\":\"STREAM\"}");
			screen.open(R.string.Audio572175_activity_title);
			screen.contextMenu(0, 6);
			screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			assertEquals("Live stream\n\ntone", screen.dialogText(R.id.title_text));
			// The status starts with the online line, then the listener counts the server reports.
			assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
			assertEquals("A live radio stream.", screen.dialogText(R.id.description_text));
		} finally {
			server.stop();
		}
	}

	@Test
	public void showsTheTagsOfAnAssetAndOfAFile() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.contextMenu(0, 6);
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Tone", screen.dialogText(R.id.title_text));
		assertEquals("A one-second tone bundled with the app.", screen.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it; Android does on every show
		screen.activity.removeDialog(2);
		// A file that can't be read has no tags: the dialog shows its title and description only
		screen.contextMenu(1, 6);
		// isShowing is also awaited, since the dismissed first dialog stays the latest until the
		// new one is shown.
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone from the web", screen.dialogText(R.id.title_text));
		// A file without tags hides its artist row instead of showing it empty.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void tellsWhenATracksInfoCantBeHad() throws Exception {
		// A saved asset that is not bundled yields no info, and the screen answers with a toast
		// instead of a dialog.
		screen.savedPlaylist("Audio572175", "{\"uri\":\"missing.wav\",\"title\":\"Missing\",\"type\":\"ASSET\"}");
		screen.open(R.string.Audio572175_activity_title);
		screen.contextMenu(0, 6);
		assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsANotificationSoundAfterAskingForItsPermissions() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		// Setting a sound needs mounted external storage; the next test shows the refusal without
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without the write-settings permission the screen first sends the user to the system
		// settings page.
		screen.canWriteSettings(false);
		screen.contextMenu(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.run();
		Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		screen.canWriteSettings(true);
		// Back from settings with that permission held, the screen asks for storage permission
		// next, with request code 2.
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
		shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by hand and must carry the same request code 2 the screen asked
		// with.
		screen.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.run();
		// With both permissions granted, the notification sound is now set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refusesALiveStreamAndAMissingStorageAsASound() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A stream row is refused even with storage mounted and the permission granted.
		screen.contextMenu(2, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage removed even a file row is refused, and no alarm sound is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.contextMenu(0, 3);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void keepsTheTrackInfoDialogAndThePlaylistAcrossRotationAndRestart() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.contextMenu(0, 6);
		screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// recreate() makes a new activity instance, so screen.activity is replaced before any
		// further use.
		screen.controller.recreate();
		screen.activity = screen.controller.get();
		screen.run();
		// Android creates and prepares the saved managed dialog again; Robolectric leaves that to the test
		screen.activity.showDialog(2);
		// The dialog must belong to the new instance, not the destroyed one.
		assertSame(screen.activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Tone", screen.dialogText(R.id.title_text));
		assertEquals("A one-second tone bundled with the app.", screen.dialogText(R.id.description_text));
		assertEquals(3, screen.list().getAdapter().getItemCount());
		screen.handled.clear();
		// A stop and restart without destroy loads the playlist again.
		screen.controller.pause().stop().restart().start().resume();
		screen.run();
		assertTrue(screen.handled.contains("LOAD"));
		assertEquals(3, screen.list().getAdapter().getItemCount());
	}

	@Test
	public void upGoesToTheStartScreen() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		assertTrue(shadowOf(screen.activity).clickMenuItem(android.R.id.home));
		// Up starts the start screen explicitly and finishes this one.
		assertEquals(Activity000.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.activity.isFinishing());
	}
}
