/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers such as isLoading can
 * read progress from any ContextWrapper without binding to the service. The last loaded or
 * expanded playlist is kept in a static field that the expand and save actions use as their input,
 * so those actions fail with an error status until a load, an expansion or setLoadedPlaylist has
 * set it. A cancel intent is caught in onStartCommand on the main thread, so it can flag work that
 * is already running on the worker thread.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({ "unchecked", "unused" })
public class Audio572181_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.mivorio.dev614087.app1011986";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.action.";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app1011986.Audio572181.PlaylistManager.broadcast.";
	// Name of the SharedPreferences file that holds the persisted status; storeStatus and
	// getStoredStatus must both use it for the static helpers to see what the service wrote.
	private static final String STORE = PACKAGE_NAME + ".Audio572181.PlaylistManager";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL" ;
	public static final String PLAYLIST_LOADED_ACTION =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_ACTION =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_ACTION =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION =  BROADCAST_PREFIX + "ERROR";
	public static final String PLAYLIST_NOT_LOADED_ACTION =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Key of the status entry, shared by setStatus (through storeStatus) and getStoredStatus.
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	// Static so it outlives each service instance, which an IntentService stops once its queue is
	// empty; broadcastPlaylistAction and setLoadedPlaylist set it.
	private static Playlist loadedPlaylist;
	
	// These fields are volatile because onStartCommand and onDestroy run on the main thread while
	// onHandleIntent runs on the worker thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set only by a cancel intent and never cleared, so every later load or expand handled by this
	// instance reports cancellation.
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio572181_PlaylistManager() {
		super("Audio572181_PlaylistManager");
	}

	// A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of any age
	// is accepted.
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio572181_PlaylistManager.class);

		load.putExtra(Audio572181_PlaylistManager.EXTRA_FILENAME, filename);
		load.putExtra(Audio572181_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	// Returns the playlist on success, or null after setting a status that gives the reason:
	// ERROR_LOADING, STALE or NOT_FOUND, and no new status when the load was cancelled. Each call
	// replaces playlistStore, which is how onDestroy and onStartCommand reach the current load.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {					
	        	// Taken before load, so the time spent reading does not add to the file's age.
	        	long nowMillis = System.currentTimeMillis();
	            playlistStore.load(this, filename);

	            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	            	if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        		return null;
	            }
	            // A negative age means the stored time lies after now, and with a positive limit
	            // that also counts as stale. With the one-day default of 86,400,000 ms, a file
	            // written two days earlier has an age of 172,800,000 ms and is STALE; a
	            // maxAgeMillis of 0 skips this test.
	            long ageMillis = nowMillis - playlistStore.lastModified;
	            
	            if (maxAgeMillis > 0
	            		&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
	            	return null;
	            } else {
	            	Playlist retVal = playlistStore.getPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// The service receives the playlist before onHandleIntent broadcasts
	            	// PLAYLIST_LOADED.
	            	AudioService.onPlaylistLoaded(retVal);
	            	return retVal;
	            }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	// Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio572181_PlaylistManager.STATUS)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(Audio572181_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}
	
	public static String getPrefix() {
		return Audio572181_PlaylistManager.PACKAGE_NAME + ".Audio572181.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio572181_PlaylistManager.loadedPlaylist = playlist;
	}
	
	// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast,
	// and so does an IOException from save. The success path returns early, so the lines after the
	// if run only on failure.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {

	        setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
	        if (playlistStore == null) {
	        	return;
	        }
			try {
				playlistStore.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// commit writes the status synchronously, so a getStoredStatus call made right afterwards sees
	// the same value as the field.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(STORE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	// Carries the current status name so receivers can tell which failure happened; the filename
	// and playlist id are added only when they are non-null.
	private void broadcastError(String filename, String playlistId) {					
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);		
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	// EXPANDING counts as both loading and saving, since an expansion may end with a save.
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs only after onCreate, so every broadcast helper can rely on this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is destroyed, a load that is still pending or running is cancelled, but
		// the loader is left alone while SAVING so a save in progress is not cut off. Any pending
		// or running expansion is also cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& (playlistStore.isPending()
				|| playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
					|| playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Each branch sets its starting status first, so the static isLoading, isExpanding and
	// isSaving helpers see the work as soon as it begins.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age is one day; createLoadIntent passes 0
				// instead.
				long maxLoadAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLoadAgeMillis);
					// Cancellation is checked before the null result because a cancelled load also
					// returns null, and it must be reported as CANCELLED_LOADING rather than as
					// not loaded.
					if (cancelled
						|| playlistStore != null
							&& playlistStore.isCancelled()
						|| playlistExpander != null
							&& playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the receiver reads which one
						// from EXTRA_STATUS.
						broadcastPlaylistNotLoaded(filename);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistAction(playlist, filename, PLAYLIST_LOADED_ACTION);
					}
					return;
				}
				// A null or empty filename skips loading altogether.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				// The expanded playlist keeps the id, name, author, imageUrl, description and link
				// of the playlist held in the static field.
				Playlist expandablePlaylist = loadedPlaylist;
				if (expandablePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = expandablePlaylist.id;
				// Each id names a string array resource; the four arrays go to expand in the order
				// files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; savePlaylist then rejects
				// it with ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylist.id);
					return;
				} else if (expandablePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.author = expandablePlaylist.author;
							playlistExpander.imageUrl = expandablePlaylist.imageUrl;
							playlistExpander.description = expandablePlaylist.description;
							playlistExpander.link = expandablePlaylist.link;
				              playlist = playlistExpander
				            	.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation takes precedence even when expand returned a playlist, so a
				// cancelled expansion is never stored, broadcast or saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				} else if (playlist != null) {	// success!
		        	setStatus(PlaylistStatus.EXPANDED);
		        	// AudioService receives the expanded playlist, which the broadcast below
		        	// stores and announces.
		        	AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistAction(playlist, null, PLAYLIST_EXPANDED_ACTION);
					}
					// The save runs in the same worker call after the expanded broadcast, so
					// receivers see EXPANDED before SAVING or SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// something bad happened
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist held in the static field under the filename given in the
				// intent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	// Besides broadcasting, stores the playlist as loadedPlaylist for later expand and save
	// requests; a null playlist is neither stored nor sent.
	private void broadcastPlaylistAction(Playlist playlist,
			String filename,
			String action) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
        	loadedPlaylist = playlist;
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
	}
	
	// Sent when a load returns null without being cancelled, and EXTRA_STATUS holds the reason.
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Runs on the main thread before the intent is queued, so a cancel can flag the running loader
	// and expander at once instead of waiting behind them in the queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
