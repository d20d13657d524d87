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

/**
 * Manages loading, expanding and saving playlists on a background thread.
 * <p/>
 * The PlaylistManager broadcasts messages as it performs tasks. Use a BroadcastReceiver
 * to listen for these messages.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio572187_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
            "com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager.";

    /**
     * Actions are namespaced under ACTION_PREFIX so they cannot collide with other apps' or
     * components' intent actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev614087.app1011986.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A flag used to help observers monitor the current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded Playlist. Changes each time a Playlist is loaded or expanded.
     * <p/>
     * Static so that it is shared between instances of PlaylistManager.
     */
    private static Playlist loadedPlaylist;

    /**
     * The PlaylistLoader used for loading and saving Playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistExpander used for expanding Playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag set when cancelling.
     */
    private volatile boolean cancelled;

    /**
     * The LocalBroadcastManager to use when sending out (not receiving) broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an Intent for loading the Playlist stored in the given file.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio572187_PlaylistManager.class);

        // This is the file name to load.
        i.putExtra(EXTRA_FILENAME, filename);

        // Maximum age of the stored Playlist.
        // Set to 0 meaning load any stored Playlist.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Loads the given Playlist and passes it to the AudioService.
     * Returns null if the stored Playlist is older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so that the load's own duration does not count
                // toward the Playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; a failure ends with ERROR_LOADING, and
                // the caller then decides between a cancelled error and a not-loaded broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currentTimeMillisecs - loader.lastModified;
                    // A maxAgeMillisecs of 0 or less disables the age check, so newLoadIntent
                    // always accepts any stored Playlist. A negative age means the saved time lies
                    // in the future (clock changed) and is treated as stale. Example: saved 25
                    // hours ago with the 24 hour default, age 90,000,000 > 86,400,000, so the
                    // status becomes STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences so other components can observe it without
        // binding to the service; the file name must match the one in storeStatus.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Gets the prefix to add to actions to ensure they are unique.
     *
     * @return a fully qualified unique package name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given Playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty inputs fall through to the error path below rather than throwing.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here is what keeps a successful save from reaching the error
                    // status and broadcast below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is volatile because onDestroy and onStartCommand read it on the main thread
        // while onHandleIntent writes it on the worker thread.
        this.status = status;
        // Save the new status for observers.
        storeStatus("STATUS", this.status);
    }

    private void broadcastSaved(String filename) {
        // Broadcast that the result has been saved.
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores the given PlaylistStatus to persistence.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                "com.mivorio.dev614087.app1011986.Audio572187.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readers on other threads see the new status as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent with the error so receivers can tell which step failed.
        i.putExtra(EXTRA_STATUS, status.name()); // Places status flag beside error.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename); // Identifies the file that caused the error.
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId); // Allows id of Playlist that caused error.
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio572187_PlaylistManager() {
        // The simple class name is used as the name of the IntentService worker thread.
        super(Audio572187_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created in onCreate because every send path uses it and
        // onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When being destroyed, if loading or expanding, cancels immediately.
     */
    @Override
    public void onDestroy() {
        // On exit, it is okay to abort loading quickly but not saving - we need
        // to fully save the file otherwise it will be corrupt.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The loader is only cancelled while pending or running; a finished loader's state is
            // left alone so its result remains readable.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age of the stored Playlist.
                // Default is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // Check is a valid file name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a Playlist that finished
                    // loading just as cancel arrived is discarded rather than broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast that a new Playlist just loaded.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stores reference statically so there isn't any delay waiting
                            // for broadcast to arrive.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast that a new Playlist has not loaded.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the most recently loaded Playlist.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0, which is not a valid resource id;
                    // getStringArray would then throw Resources.NotFoundException on the worker
                    // thread.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saving may be requested with no file;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if(sourcePlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] contentTitles = res.getStringArray(titleResId);
                                String[] contentDescs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expandedPlaylist =
                                        expander.expand(filenames, contentTitles, contentDescs, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // The expander is checked after expansion so a cancel that arrived during
                    // expand wins over a completed result.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded Playlist, which also becomes the
                        // loaded Playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist); // Pass the expanded
                        // Playlist to AudioService.

                        if (expandedPlaylist != null) {
                            // Broadcast that a new Playlist just finished expanding.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stores reference statically so there isn't any delay waiting
                            // for broadcast to arrive.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving happens after the expanded broadcast, so receivers learn of the
                        // expanded Playlist before the file is written.
                        if(saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; if loadedPlaylist is null or the
                // filename is empty, savePlaylist replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, not in onHandleIntent, because the worker
            // thread is busy with the current request; queued intents would only see it after the
            // running load or expansion finished.
            if (ACTION_CANCEL.equals(action)) {
                // Attempt to cancel loading, expanding and saving of the
                // Playlist, if able.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy, which repeats the cancellation of any pending or
                // running loader and expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it is deliberately ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
