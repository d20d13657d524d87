package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

/** The audio screen Audio572175, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio572175Test {
	@Rule
	public final AudioScreen screen = new AudioScreen();

	private String text(int id) {
		return ((TextView) screen.activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsItsPlaylistAndLoadsItBackOnTheNextStart() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertTrue(new File(screen.app.getFilesDir(), "Audio572175_playlist.json").exists());
		assertTrue(screen.handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		screen.controller.pause().stop().destroy();
		screen.handled.clear();
		screen.open(R.string.Audio572175_activity_title);
		assertTrue(screen.handled.contains("LOAD"));
		assertFalse(screen.handled.contains("EXPAND"));
		assertEquals(3, screen.list().getAdapter().getItemCount());
	}

	@Test
	public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
		screen.open(R.string.Audio572175_activity_title);
		screen.list().findViewHolderForAdapterPosition(0).itemView.performClick();
		screen.run();
		assertTrue(screen.player.isPlaying());
		assertTrue(text(R.id.track_title).contains("Tone"));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, screen.player.getPosition());
		assertEquals("0:04", text(R.id.time_current));

		screen.click(R.id.pause);
		assertTrue(shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		boolean first = shown(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the elapsed time blinks while paused", first != shown(R.id.time_current));

		screen.click(R.id.play);
		assertTrue(screen.player.isPlaying());
		screen.click(R.id.next);
		assertEquals(1, screen.player.getPlaylist().getCurrentIndex());
		screen.click(R.id.prev);
		assertEquals(0, screen.player.getPlaylist().getCurrentIndex());
		assertTrue(screen.list().findViewHolderForAdapterPosition(0).itemView.isActivated());
		screen.menu(R.id.stop);
		assertTrue(screen.player.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}
}
