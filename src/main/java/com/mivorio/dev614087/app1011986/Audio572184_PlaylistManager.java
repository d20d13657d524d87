/*
 * Runs playlist jobs for an IntentService: load, expand and save requests arrive as intents, are
 * handled one at a time on the worker thread in onHandleIntent, and report results as local
 * broadcasts carrying a filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load
 * normally comes before them. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so other components can poll progress through getStatus and its helpers. A
 * cancel request is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander.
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

public class Audio572184_PlaylistManager extends IntentService {
	private static final String STATUS_PERSISTENCE_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance. It is replaced only when a load or
	 * expansion is broadcast or through setCurrentPlaylist, and it is read by the expand and save
	 * actions.
	 */
	private static Playlist currentPlaylist;

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save reuses the loader field to write, so the loader is marked cancelled only when no
		// save is under way; the expander is stopped either way.
		boolean saveInProgress = status == PlaylistStatus.SAVING;
		if(!saveInProgress) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(SERVICE_ARG_FILENAME);
				// A missing max-age extra falls back to one day, while createLoadIntent always
				// sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(SERVICE_ARG_MAX_AGE_MILLISECS, MILLISECS_PER_DAY); 
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any of three sources (the flag set by onStartCommand, a
					// cancelled loader or a cancelled expander) turns the result into
					// CANCELLED_LOADING even when a playlist was read, and currentPlaylist then
					// keeps its old value.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist so a concurrent setCurrentPlaylist
				// cannot change the source partway; its id is kept for error broadcasts.
				final Playlist origPlaylist = currentPlaylist;
				final String origPlaylistId = origPlaylist != null ? origPlaylist.id : null;
				Playlist expandedPlaylist = null;
				if(origPlaylist != null) {
					final int resIdsFiles = 
						intent.getIntExtra(SERVICE_ARG_FILES_RES_ID, 0);
					final int resIdsTitles = 
						intent.getIntExtra(SERVICE_ARG_TITLES_RES_ID, 0);
					final int resIdsDescriptions =
						intent.getIntExtra(SERVICE_ARG_DESCRIPTIONS_RES_ID, 0);
					final int resIdsTrackTypes =
						intent.getIntExtra(SERVICE_ARG_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(SERVICE_ARG_FILENAME);
					// A null filename still passes the empty-string test when the flag is set;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(SERVICE_ARG_SAVE_AFTER_EXPANDING, false);
					// Checked before expanding, so an earlier cancel skips the resource reads
					// entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						expandedPlaylist = expandPlaylist(
								origPlaylist, 
								resIdsFiles, resIdsTitles, resIdsDescriptions, resIdsTrackTypes);
					}
					// The expander may have been cancelled from onStartCommand while expand ran;
					// whatever it built is then dropped.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then listeners; the broadcast also makes the
						// expanded playlist current, so the optional save that follows writes the
						// same object.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(SERVICE_ARG_FILENAME);
				// Saves whatever is current at this moment; with no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is still running instead of waiting behind it. The flag stays set for the
		// life of this service instance, so later queued loads and expansions also end as
		// cancelled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method sends through this instance, so they depend on onCreate having
		// run first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Task to load playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before reading, so the age is measured from when the load started.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// cancelled (reported by the caller) or error
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with the one-day default and a file last modified 30 hours ago,
					// fileAge is 108000000 ms, above 86400000, so the status becomes STALE and
					// null is returned. A lastModified in the future gives a negative age and is
					// also STALE, and a max age of 0 or less skips the check.
					long fileAge = nowMillisecs - loader.lastModified;
					if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass, so a missing file gives
				// NOT_FOUND, not a generic error; null is returned and the caller sends
				// PLAYLIST_NOT_LOADED with that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
		// receivers can tell why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*
	 * Task to expand playlist.
	 */
	private Playlist expandPlaylist(
			Playlist playlist,
			int resIdsFiles, int resIdsTitles, int resIdsDescriptions, int resIdsTrackTypes) {
		Playlist expandedPlaylist = null;
		if(playlist != null) {
			Resources resources = getResources();
			if(resources != null) {
				// The new playlist keeps the original id and name, so expansion broadcasts and
				// error reports refer to the same id.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if(expander != null) {
					String[] files = resources.getStringArray(resIdsFiles);
					String[] titles = resources.getStringArray(resIdsTitles);
					String[] descriptions = resources.getStringArray(resIdsDescriptions);
					String[] trackTypes = resources.getStringArray(resIdsTrackTypes);
					// The expanded playlist keeps the original's author, image, description and
					// link by reference.
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
					expander.description = playlist.description;
					expander.link = playlist.link;
													
					expandedPlaylist = 
						expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/*
	 * Task to save playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping this playlist to write it; this is why
			// onDestroy leaves the loader alone while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename); 
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every transition goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PERSISTENCE_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// the following broadcast already sees the new value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PREFERENCES_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// With no stored value, UNKNOWN is returned.
		if (prefs != null && prefs.contains(STATUS_PERSISTENCE_KEY)) {
			String statusName = prefs.getString(STATUS_PERSISTENCE_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio572184_PlaylistManager() {
		super("Audio572184_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, Audio572184_PlaylistManager.class);
		intent.putExtra(SERVICE_ARG_FILENAME, filename);
		// Sends 0, so loads started from this intent accept a file of any age.
		intent.putExtra(SERVICE_ARG_MAX_AGE_MILLISECS, EXPIRED_MILLISECS_DEFAULT);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel intent and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Created on the worker thread and cancelled from onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1011986.Audio572184.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1011986.";

	private final static String PREFERENCES_KEY_PLAYLIST_MANAGER = ACTION_PREFIX + "PlaylistManager";

	private static final long MILLISECS_PER_DAY = 86400000L;
	/**
	 * Zero disables the staleness check in loadPlaylist.
	 */
	private static final long EXPIRED_MILLISECS_DEFAULT = 0L;

	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

	private static final String SERVICE_ARG_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String SERVICE_ARG_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SERVICE_ARG_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String SERVICE_ARG_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String SERVICE_ARG_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String SERVICE_ARG_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SERVICE_ARG_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
}
