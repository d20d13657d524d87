/*
 * Exercises the per-screen playlist managers as IntentServices. Each request intent is built with
 * the screen's action prefix and passed straight to onHandleIntent. The local broadcasts the
 * manager posts are collected in heard and reduced to "broadcast.NAME STATUS" strings. Most checks
 * use the Audio572167 manager created in setUp, whose current playlist is seeded with an empty
 * playlist. The error and cancel cases are then repeated on every screen's manager, built by class
 * name, checking the status each stores in its own shared preferences. All managers share the FILE
 * name, so they read and write the same file in the app's files directory.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen's playlist manager, driven the way startService drives it, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * PREFIX carries the screen in its name, while EXTRA does not, so the same extra names serve
	 * every manager.
	 */
	private static final String PREFIX = "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.";
	private static final String FILE = "Audio572167_playlist.json";
	private static final String ID = "com.mivorio.dev614087.app1011986.Audio572167";
	/**
	 * Suffixes appended to "Audio572" to form each screen's prefix and manager class name.
	 */
	private static final String[] SCREENS = { "167", "174", "175", "179", "181", "184", "187" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private Audio572167_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Registers the five broadcast names for each of the seven screens on one receiver.
		for (String screen : SCREENS)
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction(prefix(screen) + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		manager = Robolectric.buildService(Audio572167_PlaylistManager.class).create().get();
		// What the screen hands over before it asks for an expansion: an empty playlist.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.id = ID;
		seed.name = "Audio572167/playlist_0";
		// setCurrentPlaylist is static, so the seed is shared state; cancelStopsTheNextExpansion
		// checks it is still the same object after a cancelled expansion.
		Audio572167_PlaylistManager.setCurrentPlaylist(seed.build());
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static String prefix(String screen) {
		return "com.mivorio.dev614087.app1011986.Audio572" + screen + ".PlaylistManager.";
	}

	/** A new, created playlist manager of screen Audio572NNN. */
	private Service manager(String screen) throws Exception {
		return (Service) Robolectric.buildService(Class.forName(getClass().getPackage().getName() + ".Audio572" + screen + "_PlaylistManager")
				.asSubclass(Service.class)).create().get();
	}

	/** A request for one of its actions, on the playlist file. */
	private Intent request(Service manager, String screen, String action) {
		return new Intent(prefix(screen) + "action." + action, null, app, manager.getClass()).putExtra(EXTRA + "FILENAME", FILE);
	}

	private String storedStatus(String screen) {
		// The preferences file is named after the prefix without its trailing dot, for example
		// "com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager", and STATUS holds the
		// status name.
		return app.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0).getString("STATUS", null);
	}

	private Intent expandIntent() {
		// Resource arrays supply files, titles, descriptions and types; SAVE_AFTER_EXPANDING is
		// expected to make the manager write FILE and broadcast PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		return new Intent(PREFIX + "action.EXPAND", null, app, Audio572167_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio572167_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio572167_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio572167_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio572167_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs a request on the manager and returns the broadcasts it sent, as "ACTION STATUS". */
	private List<String> handle(Intent intent) throws Exception {
		return handle(manager, intent);
	}

	private List<String> handle(Service manager, Intent intent) throws Exception {
		// heard is cleared first so the result holds only this request's broadcasts, and idling
		// delivers the ones posted to the main looper.
		heard.clear();
		Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		for (Intent i : heard)
			out.add(i.getAction().substring(i.getAction().indexOf("broadcast.")) + " " + i.getStringExtra(EXTRA + "STATUS"));
		return out;
	}

	@Test
	public void expandsSavesAndLoadsBackThePlaylist() throws Exception {
		assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"), handle(expandIntent()));
		assertEquals(PlaylistStatus.SAVED, Audio572167_PlaylistManager.readStatus(app));
		Playlist expanded = Audio572167_PlaylistManager.getCurrentPlaylist();

		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED null"),
				handle(Audio572167_PlaylistManager.createLoadIntent(app, FILE)));
		assertEquals(ID, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load leaves the status FRESH, whereas expanding and saving left it SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio572167_PlaylistManager.readStatus(app));
		Playlist loaded = Audio572167_PlaylistManager.getCurrentPlaylist();
		// Loading builds a new object, expected to read "Audio572167/playlist_0 audio 3" for name,
		// folder and size.
		assertNotSame(expanded, loaded);
		assertEquals("Audio572167/playlist_0 audio 3", loaded.name + " " + loaded.folder + " " + loaded.size());
		String[] files = app.getResources().getStringArray(R.array.Audio572167_track_files);
		AudioItem.Type[] types = { AudioItem.Type.ASSET, AudioItem.Type.FILE, AudioItem.Type.STREAM };
		for (int i = 0; i < 3; i++) {
			assertEquals(files[i], loaded.getItem(i).uri);
			assertEquals(types[i], loaded.getItem(i).type);
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
		}
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(Audio572167_PlaylistManager.getCurrentPlaylist()).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		// Without a maximum age in the request, a file may be one day old.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio572167_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), handle(load));

		file.delete();
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));
	}

	@Test
	public void aFileThatHoldsNoPlaylistIsALoadingErrorOnEveryManager() throws Exception {
		// An empty file holds no playlist; each manager is expected to report ERROR_LOADING and
		// store it.
		app.openFileOutput(FILE, 0).close();
		for (String screen : SCREENS) {
			Service manager = manager(screen);
			assertEquals(screen, Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, request(manager, screen, "LOAD")));
			assertEquals(screen, "ERROR_LOADING", storedStatus(screen));
		}
	}

	@Test
	public void cancelStopsTheNextExpansion() throws Exception {
		Playlist seed = Audio572167_PlaylistManager.getCurrentPlaylist();
		// CANCEL goes through onStartCommand rather than onHandleIntent and is expected to stop
		// the next expansion that gets handled.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio572167_PlaylistManager.class), 0, 1);

		assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio572167_PlaylistManager.readStatus(app));
		// A cancelled expansion keeps the seed as the current playlist and writes no file.
		assertSame(seed, Audio572167_PlaylistManager.getCurrentPlaylist());
		assertEquals(false, app.getFileStreamPath(FILE).exists());

		// Every other manager, given its playlist by a load, reports the cancel once too.
		new Playlist.PlaylistLoader(seed).save(app, FILE);
		// Starts at index 1, skipping 167, which was checked above.
		for (String screen : Arrays.copyOfRange(SCREENS, 1, SCREENS.length)) {
			Service other = manager(screen);
			handle(other, request(other, screen, "LOAD"));
			other.onStartCommand(request(other, screen, "CANCEL"), 0, 1);
			assertEquals(screen, Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), handle(other, request(other, screen, "EXPAND")));
			assertEquals(screen, "CANCELLED_EXPANDING", storedStatus(screen));
		}
	}
}
