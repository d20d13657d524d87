/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and persisting the latest status name in private SharedPreferences so other
 * components can query it through the static getStatus helpers. A load reads a file through
 * Playlist.PlaylistLoader, can reject it by age, and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, replaces currentPlaylist, and can then save it. A save writes
 * currentPlaylist to a file. Cancel intents are caught in onStartCommand on the main thread, which
 * sets a volatile flag and cancels whichever loader or expander is active.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572174_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances and is read through getCurrentPlaylist; it is
	 * replaced only after a successful load or expand, and an expand fails with ERROR_EXPANDING
	 * while it is null.
	 */
	private static Playlist currentPlaylist;
	public static final String ACTION_CANCEL =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.action.SAVE";
	/**
	 * Every action and broadcast name above starts with this prefix; the extra keys use a shorter
	 * one and do not.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.";
	public static final String BROADCAST_EXPANDED =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOADED =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_DESCRIPTIONS_ARRAY =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILE_MAX_AGE =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_ARRAY =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_ARRAY =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_ARRAY =
			"com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; a load intent without
	 * EXTRA_FILE_MAX_AGE falls back to this value.
	 */
	private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * The status name is stored under this key in the PREFS_NAME file, so any ContextWrapper in
	 * the app can read it through getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = 
			"com.mivorio.dev614087.app1011986.Audio572174.PlaylistManager";
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every send below can rely
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist expander
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Playlist loader/saver.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio572174_PlaylistManager() {
		super("Audio572174_PlaylistManager");
	}

	/**
	 * Create an {@link Intent} to load a playlist.
	 *
	 * @param context The {@link Context} that will load the playlist.
	 * @param filename The playlist's filename.
	 * @return The {@link Intent}.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio572174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check.
		intent.putExtra(EXTRA_FILE_MAX_AGE,
				(long)0);
		return intent;
	}
	
	/**
	 * Load a playlist from the given file.
	 *
	 * @param filename The playlist file.
	 * @param maxAge Maximum age in milliseconds. If 0, then just load the
	 * playlist. Otherwise, a file older than this is not loaded.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel the load
		// in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(
						this, filename);
				// If the loader was cancelled without failing, no status is set and null is
				// returned; onHandleIntent then reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms ago, age
					// exceeds maxAge, so the status becomes STALE and null is returned.
					final long age = currentTime - playlistLoader.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// File is too old, or its timestamp lies in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Get the current status.
	 *
	 * @return The status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings && settings.contains(PREF_STATUS)) {
			// putStatus is the only writer of this key and stores enum names, so valueOf gets a
			// name it knows.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Get the prefix used in this service's action names.
	 *
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * @param playlist The playlist that will be "loaded".
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Save the playlist to the given file.
	 *
	 * @param filename The filename. If it already exists, it will be
	 * overwritten.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts out true so that a null playlist, or a null or empty filename, falls through to
		// the ERROR_SAVING branch.
		boolean error = true;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy leaves it running while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(
					playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this,
						filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			}
			catch (final IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		// On bad input the filename may be null, in which case sendErrorBroadcast leaves that
		// extra out.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	
	/**
	 * Set the current status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The in-memory copy feeds the broadcast extras, and the persisted copy feeds the static
		// query helpers.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	
	/**
	 * Send a broadcast for BROADCAST_SAVED.
	 *
	 * @param filename The playlist's filename.
	 */
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Set or change a preferences value.
	 *
	 * @param key The preferences key.
	 * @param value The preferences value.
	 */
	private void putStatus(final String key,
			final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}


	/**
	 * Send a BROADCAST_ERROR broadcast carrying the current status.
	 *
	 * @param filename The playlist's filename, or null.
	 * @param playlistID The playlist's ID, or null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the reason for the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Get the single instance of the last-loaded playlist.
	 *
	 * @return The playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report whatever was last written, even by
	 * an earlier run of the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that the write is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING &&
				null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first so that isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
				// check off.
				final long maxAge = intent.getLongExtra(EXTRA_FILE_MAX_AGE,
						MILLISECONDS_PER_DAY);
				Playlist playlist = null;
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				playlist = loadPlaylist(filename,
						maxAge);
				// Cancellation is checked after the load, and any one of the three flags makes the
				// result count as cancelled.
				if (cancelled ||
						null != playlistLoader && playlistLoader.isCancelled() ||
						null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					if (null != playlist) {
						if (playlist != null) {
							final Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_LOADED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only here, once a load succeeds.
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_FILENAME, filename);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentResult);
						}
					}
					else {
						// The status sent here explains the failure, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						final Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_NOT_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentResult);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static playlist, so a later change to the field does
				// not affect this expand.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// Callers must supply all four array IDs; a missing one reads as 0, which
					// getStringArray cannot resolve.
					final int filesArrayResId = intent.getIntExtra(
							EXTRA_FILES_ARRAY, 0);
					final int titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_ARRAY, 0);
					final int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_ARRAY, 0);
					final int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_ARRAY, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (null != playlistExpander) {
								final String[] files =
										resources.getStringArray(filesArrayResId);
								final String[] titles =
										resources.getStringArray(titlesArrayResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesArrayResId);
								// The expanded playlist keeps the original's id, name, author,
								// image, description and link.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after expand, because a cancel can arrive from the main thread
					// while it runs.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist before the broadcast means
								// receivers calling getCurrentPlaylist see the expanded one.
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							// The save runs after the EXPANDED broadcast on the same thread, so
							// receivers get EXPANDED before SAVED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlist.id);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the shared playlist, which a preceding load or expand must have set.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * that is already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores that action.
		return super.onStartCommand(intent, flags, startId);
	}
}
