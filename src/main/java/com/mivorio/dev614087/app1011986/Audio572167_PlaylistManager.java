package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1011986.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app1011986.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager methods. This class extends IntentService and
 * can be started with any of the following Intents.
 * 
 * Load playlist - Starts the asynchronous loading of the specified saved  playlist.
 * 
 * Save playlist - Starts the asynchronous saving of the current playlist.
 * 
 * Expand playlist - Lets the playlist manager handle auto-expanding and
 *                   regenerating of the current playlist from its template.
 * 
 * Cancel - Cancels the current loading, saving or expansion.
 */
public class Audio572167_PlaylistManager extends IntentService {

    /**
     * UI thread action prefix Intents may use for communication with the
     * playlist manager. Value is
     * "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager."
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager.";

    /** Intent action to load a playlist. Value is ACTION_PREFIX + "action.LOAD" */
    private static final String PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Extra that holds the filename. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME"
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME";

    /** Intent action to cancel loading, saving, or expansion. Value is ACTION_PREFIX + "action.CANCEL" */
    protected static final String PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Maximum allowed age of cache file. Value is "com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS" */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** UI thread action broadcast Intents may use to get notified of when
     * the requested saved playlist has been loaded. Value is ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" */
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /** UI thread action broadcast Intents may use to determine if the
     * requested saved playlist has not been loaded and why.
     * Value is ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /** UI thread action broadcast Intents may use to get notified of when
     * the playlist has been expanded. Value is ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" */
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /** UI thread action broadcast Intents may use to get notified of when
     * the current loading, saving or expansion operation has been
     * cancelled by the user, or encountered an error. Value is
     * ACTION_PREFIX + "broadcast.ERROR" */
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** The number of milliseconds in one day. Value is 86400000 */
    private static final long MILLISECS_PER_DAY = 86400000;

    /**
     * UI thread action broadcast Intents may use to get notified of when
     * the requested saved playlist has been saved. Value is ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
     */
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action to save a playlist. Value is
     * ACTION_PREFIX + "action.SAVE"
     */
    private static final String PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action to expand the current playlist. Value is
     * ACTION_PREFIX + "action.EXPAND"
     */
    private static final String PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Extra that holds the media file resource ID string array. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID"
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra that holds the media title resource ID string array. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID"
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra that holds the media description resource ID string array. Value
     * is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra that holds the media track type resource ID string array. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID"
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra that holds a Boolean indicating if the playlist should be saved
     * after its expansion. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra that holds the playlist ID. Value is
     * "com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID"
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra that holds the playlist manager status.
     * Value is "com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS"
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS";

    /**
     * Shared preference file name. Value is
     * "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager"
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev614087.app1011986.Audio572167.PlaylistManager";

    /**
     * Shared preference playlist manager status. Value is "STATUS"
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /** Flag that indicates the current operation has been cancelled by the user. */
    private volatile boolean cancelled;

    /** Loads and saves playlists. */
    private volatile PlaylistLoader fileLoader;

    /** Expands playlists. */
    private volatile PlaylistExpander expander;

    /**
     * Obtained in onCreate(); every broadcast below depends on it, so none may be sent before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;

    /** Status of the most recent loading, saving, or expansion operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current playlist, or null if there is none. */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audio572167_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent().
        super("Audio572167_PlaylistManager");
    }

    /**
     * Creates an intent that may be used to start an asynchronous
     * loading operation with the playlist manager. Does not touch the
     * status saved in preferences.
     * 
     * @param  context   The current context
     * @param  filename  The name of the file from which to load the playlist
     * 
     * @return  The loading intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(PLAYLIST_LOAD, null, context,
                Audio572167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist() accept a file of any age. Without this extra,
        // onHandleIntent() falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist. Should only be called from the Audio572167_PlaylistManager
     * thread because not synchronized.
     * 
     * Delegates reading and parsing the file to PlaylistLoader.
     * 
     * @param  filename            The name of the file from which to load the playlist
     * @param  maxAgeMilliseconds  The maximum age of the file in milliseconds, or 0 for any age
     * 
     * @return  The loaded playlist, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

        // Stays null when the loader reports cancellation or failure without throwing; a failure
        // ends with ERROR_LOADING, a cancellation is left to the caller.
        Playlist playlist = null;
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                final long currentTimeMilliseconds = System.currentTimeMillis();
                // A FileNotFoundException from here ends with NOT_FOUND; any other IOException
                // ends with ERROR_LOADING.
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // For example, now = 1,000,000 and lastModified = 900,000 give an age of
                    // 100,000 ms, which is within a one-day limit of 86,400,000.
                    final long cacheAgeMilliseconds = currentTimeMilliseconds
                            - fileLoader.lastModified;
                    // With a positive limit, a negative age (a file stamped in the future) counts
                    // as too old and ends as STALE.
                    if (maxAgeMilliseconds <= 0 || (cacheAgeMilliseconds >= 0 && cacheAgeMilliseconds <= maxAgeMilliseconds)) {

                        // Parse the file
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs before the caller stores the playlist in currentPlaylist and before
                        // the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // Cache too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences. Does not affect the current status.
     * 
     * @param  context  The current context
     * 
     * @return  The status from preferences, or PlaylistStatus.UNKNOWN if
     *          not found.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                // valueOf() throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(preferences.getString(
                        PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the playlist manager UI thread action prefix Intents may use
     * for communication with the playlist manager.
     * 
     * @return  The UI thread action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist to another playlist.
     * 
     * @param playlist  Current playlist, or null if none
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio572167_PlaylistManager.currentPlaylist = playlist;
        return;
    }

    /**
     * Saves a playlist and updates the status. Broadcasts an error if
     * the playlist could not be saved.
     * 
     * @param  playlist    The playlist to save
     * @param  filename    The name of the file to which to save the playlist
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            fileLoader = new PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error status and error broadcast at the end of the
                    // method.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name may be null here; broadcastError() then leaves out the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Sets the status and saves it to preferences.
     * 
     * @param status  The new status
     */
    private void setStatus(final PlaylistStatus status) {

        // Set
        this.status = status;

        // Save
        writeStatus(PREFERENCE_STATUS, status);
    }

    /**
     * Broadcasts that the playlist has been saved.
     * @param filename  The name of the file to which the playlist was saved
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status to preferences.
     * 
     * @param  preference  The preference key under which to write
     * @param  status      The status to write
     */
    private void writeStatus(final String preference, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit() writes synchronously, so readStatus() called from other components sees
                // the new status at once. This runs on the worker thread, so it does not block the
                // UI.
                editor.commit();
            }
        }
    }

    /** Returns the current playlist, or null if none. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tests if a playlist template is currently being expanded.
     * 
     * @param  context  Context within which to test
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Only the status persisted in preferences is read, not the in-memory field of a running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if a saved playlist is currently loading or a playlist
     * template is being expanded.
     * 
     * @param context  Context within which to test
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because expansion produces a new playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tests if a playlist is currently being saved or a playlist
     * template is being expanded.
     * 
     * @param context   Context within which to test
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion may be followed by an automatic
        // save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the IntentService is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        return;
    }

    /**
     * Called when the IntentService is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so that the service being destroyed does not cut a
        // file write short.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {

                // Cancel the loader unless a save is in progress
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Gets called on a worker thread with an Intent requesting a method available in this class.
     * Results and errors are broadcast locally.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // Handle starter Intents only.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {

                    // If loading wasn't user cancelled, broadcast the result
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any one of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even when a playlist was parsed.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // Broadcast
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers can fetch the
                                // playlist through getCurrentPlaylist().
                                Audio572167_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_EXPAND.equals(action)) {

                // Start expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Delegate to expander, but first check if playlist exists
                final Playlist playlist = Audio572167_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    final String expandedPlaylistId = playlist.id;

                    // Don't auto save by default
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name disables the save. A null name with the flag set still
                    // reaches savePlaylist(), which then reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Call expander unless we're cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The new playlist keeps the metadata of the one it was
                                // expanded from.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Handle errors
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist before it replaces currentPlaylist below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Replace
                        if (newPlaylist != null) {

                            // Broadcast
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers read the expanded
                            // playlist.
                            Audio572167_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save
                        if (autoSave) {
                            // Overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING, and
                            // sends its own broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_SAVE.equals(action)) {

                // Start saving
                setStatus(PlaylistStatus.SAVING);

                // Call saver
                savePlaylist(Audio572167_PlaylistManager.currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (PLAYLIST_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }

        }
        return;

    }

    /**
     * Handles an Intent that was sent to startService(). A cancel Intent
     * cancels the current operation and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        // Handle starter Intents only.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand() runs on the main thread before the intent is queued. A cancel
            // therefore takes effect while the worker is still busy with an earlier request; the
            // volatile fields make the change visible to the worker.
            if (PLAYLIST_CANCEL.equals(action)) {

                // Trigger cancellation
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still queued by the super call below; onHandleIntent()
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the current status as an error or cancellation.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
