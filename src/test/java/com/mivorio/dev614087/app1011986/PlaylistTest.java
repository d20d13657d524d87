/*
 * Checks how Playlist moves between tracks at the ends of the list, for each repeat mode and with
 * shuffle on, using a list built from the app's track resource arrays. Each test sets the current
 * index and the public repeatMode or shuffleMode fields, then calls next() or previous() and reads
 * getCurrentIndex(). next() takes an AdvanceReason, and that reason changes the result only under
 * ONE_TRACK.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev614087.app1011986.Playlist.AdvanceReason;
import com.mivorio.dev614087.app1011986.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Where next() and previous() go at the ends of the list, by repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * JUnit makes a new test instance for each test method, so every test starts from a freshly
	 * built playlist and mode changes do not carry over. The shuffle test expects exactly the
	 * indices 0, 1 and 2, so the tests rely on the resource arrays giving three tracks.
	 */
	private final Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
			.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio572175_track_files,
					R.array.Audio572175_track_titles, R.array.Audio572175_track_descriptions,
					R.array.Audio572175_track_types)
			.build();

	@Test
	public void inOrderOnlyRepeatAllGoesRoundTheEnds() {
		playlist.setCurrentIndex(2);
		// Under the default repeat mode, stepping past the last track reports false and leaves no
		// current track (-1).
		assertFalse(playlist.next(AdvanceReason.MANUAL));
		assertEquals(-1, playlist.getCurrentIndex());
		// The index is reset because the failed next() left it at -1.
		playlist.setCurrentIndex(2);
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// ALL_TRACKS wraps both ways: next() from the last track goes to 0, and previous() from 0
		// goes back to 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// Unlike next() at the far end, a refused previous() at the start keeps the index at 0
		// rather than clearing it.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneTrackReplaysACompletedTrackButNotASkippedOne() {
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK replays only when the track finished on its own (COMPLETED); a MANUAL skip
		// still moves on, here from 1 to 2.
		assertTrue(playlist.next(AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneThenEndsOrStartsOver() {
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() runs after the index is set, and the test expects the shuffled order to begin
		// with that current track, so index 1 counts as already played.
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>(Arrays.asList(1));
		// Two more steps must reach the other two tracks with no repeat, so all three are played.
		for (int i = 0; i < 2; i++) {
			assertTrue(playlist.next(AdvanceReason.MANUAL));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), played);
		int last = playlist.getCurrentIndex();
		// With repeat off, the end of the shuffled order behaves like the end of the list: false
		// and -1.
		assertFalse(playlist.next(AdvanceReason.MANUAL));
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, the next step from -1 starts the same shuffled order again at its first
		// entry, track 1. previous() from there wraps to that order's last entry, not to list
		// index 2.
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(last, playlist.getCurrentIndex());
	}
}
