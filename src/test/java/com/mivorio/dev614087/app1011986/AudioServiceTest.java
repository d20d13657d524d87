package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService plays a screen's playlist through Robolectric's MediaPlayer and reports by local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String PREFIX = "com.mivorio.dev614087.app1011986.";

	final Application app = RuntimeEnvironment.getApplication();
	/** What the service broadcast, e.g. "STATE_CHANGED Playing", "TRACK_CHANGED". */
	final List<String> events = new ArrayList<>();
	AudioService service;
	Playlist playlist;

	@Before
	public void setUp() {
		// Every track lasts 1 s and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		// An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The event is the action suffix followed by the values of whichever extras are
				// present, in this fixed order, e.g. "STATE_CHANGED Playing" or "POSITION_CHANGED
				// 500".
				String event = intent.getAction().substring((PREFIX + "broadcast.").length());
				for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
					if (intent.hasExtra(PREFIX + "extra." + extra))
						event += " " + intent.getExtras().get(PREFIX + "extra." + extra);
				events.add(event);
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Audio572167's tracks: the bundled tone (an asset), the tone from the web, a live stream
		playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio572167_track_files,
				R.array.Audio572167_track_titles, R.array.Audio572167_track_descriptions, R.array.Audio572167_track_types).build();
		playlist.id = "com.mivorio.dev614087.app1011986.Audio572167";
	}

	void send(String action, int index) {
		Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
		// A negative index leaves TRACK_INDEX out of the intent.
		if (index >= 0)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		// The service is called directly, with flags 0 and startId 1, and no service start goes
		// through the system.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the current track play to its end. */
	static void playOut() {
		// 1100 ms is 100 ms past the 1 s every track lasts, as set in setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsNextPreviousPausesAndStops() {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone",
				"STATE_CHANGED Playing"), events);
		assertTrue(service.isPlaying());
		assertTrue(service.hasTrack());
		assertEquals(1000, service.getDuration());
		assertEquals("Tone", service.getNowPlayingText());
		assertFalse(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals("Tone", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
		assertFalse(shadowOf(service).isForegroundStopped());

		send("NEXT", -1);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStreaming());
		assertEquals("STATE_CHANGED Playing", events.get(events.size() - 1));
		send("PREVIOUS", -1);
		assertSame(playlist.getItem(0), service.getCurrentItem());

		events.clear();
		service.seekTo(500);
		idle();
		assertEquals(Arrays.asList("POSITION_CHANGED 500"), events);
		send("PAUSE", -1);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Play on the paused track resumes it where it was
		send("PLAY", 0);
		// The events since the clear are the seek's POSITION_CHANGED, then the pause, then the
		// resume. There is no Preparing, because the paused track is resumed rather than prepared
		// again.
		assertEquals(Arrays.asList("POSITION_CHANGED 500", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);
		assertEquals(500, service.getPosition());

		send("STOP", -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// A position of -1 means there is no track.
		assertEquals(-1, service.getPosition());
		assertEquals("No track", service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aTrackAtItsEndMovesOnAsTheRepeatModeSays() {
		service.setPlaylist(playlist);
		// OFF: the last track ends the playing
		send("PLAY", 2);
		// Index 2 is the last of the three tracks.
		playOut();
		assertTrue(service.isStopped());
		// ALL_TRACKS: the list starts over
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		// The last track ended with 100 ms to spare, so track 0 is now playing.
		playOut();
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		// ONE_TRACK: an ended track plays again, but NEXT moves on
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		// No action is sent here; only the clock moves, and the ended track is still announced
		// with TRACK_CHANGED.
		playOut();
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(events.contains("TRACK_CHANGED"));
		send("NEXT", -1);
		assertSame(playlist.getItem(1), service.getCurrentItem());
	}

	@Test
	public void nextAndPreviousFollowTheShuffledOrder() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		service.setPlaylist(playlist);
		send("PLAY", 1);
		playlist.shuffle();
		List<AudioItem> played = new ArrayList<>(Arrays.asList(service.getCurrentItem()));
		send("NEXT", -1);
		played.add(service.getCurrentItem());
		send("NEXT", -1);
		played.add(service.getCurrentItem());
		// Two NEXTs from the first track reach all three items, so the shuffled order has no
		// repeats.
		assertEquals(new HashSet<>(Arrays.asList(playlist.getItem(0), playlist.getItem(1), playlist.getItem(2))), new HashSet<>(played));
		// PREVIOUS goes back in the order; NEXT past its end (repeat OFF) stops
		send("PREVIOUS", -1);
		assertSame(played.get(1), service.getCurrentItem());
		// The first NEXT goes back to the third item played, and the second runs past the end of
		// the order.
		send("NEXT", -1);
		send("NEXT", -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItAndPlaysItOnceLoaded() {
		service.setPlaylist(playlist);
		Intent load = new Intent("LOAD", null, app, Audio572167_PlaylistManager.class);
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", "other")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle();
		// The service does not load the playlist itself: it starts the load intent it was given
		// and stays stopped until the playlist arrives.
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist other = new Playlist.PlaylistExpander("other", "other").expand(new String[] {"/a.wav", "/b.wav"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
		// A loaded playlist that is not the one the PLAY asked for leaves the service stopped.
		AudioService.onPlaylistLoaded(playlist);
		idle();
		assertTrue(service.isStopped());
		AudioService.onPlaylistLoaded(other);
		idle();
		assertSame(other, service.getPlaylist());
		assertTrue(service.isPlaying());
		// Index 1 of the other playlist is "B".
		assertEquals("B", service.getNowPlayingText());
	}

	@Test
	public void failuresAreBroadcastAsErrors() {
		// No playlist
		send("PLAY", 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR No playlist"), events);

		// A missing asset
		events.clear();
		playlist.getItem(0).uri = "missing.wav";
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Could not play Tone"), events);

		// Player errors are retried MAX_RETRIES times, then reported
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// Every try fails 100 ms in; the 1000 ms of idling must cover all the tries.
			info.scheduleErrorAtOffset(100, 1, 0);
			return info;
		});
		events.clear();
		send("PLAY", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Each try begins with one Preparing.
		assertEquals(1 + AudioService.MAX_RETRIES, events.stream().filter("STATE_CHANGED Preparing"::equals).count());
		assertEquals("ERROR Could not play Tone from the web", events.get(events.size() - 1));
		assertTrue(service.isStopped());
	}
}
