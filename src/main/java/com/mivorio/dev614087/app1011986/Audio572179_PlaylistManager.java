/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast (loaded, not loaded, expanded, saved, or
 * error with a status extra). Every step writes a PlaylistStatus both to a field and to shared
 * preferences, so the static getStatus helpers can read progress from any context even when no
 * service instance exists. A loaded or expanded playlist is kept in the static currentPlaylist,
 * and expansion works from that, so a load or setCurrentPlaylist must come before an expand.
 * Cancel intents take effect in onStartCommand on the main thread: they set a flag and cancel the
 * live loader or expander, and onHandleIntent checks these after its work finishes.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio572179_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names; getActionPrefix exposes it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1011986.Audio572179.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * ACTION_CANCEL acts in onStartCommand as soon as it arrives; the copy that IntentService
     * queues afterwards does nothing in onHandleIntent.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
    static final String PLAYLIST_LOADED           = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED       = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR                     = BROADCAST_PREFIX + "ERROR";

    /* extras that are usually added to the error broadcast */
    private static final String EXTRA_PREFIX        = "com.mivorio.dev614087.app1011986." + "PlaylistManager.extra.";
    /**
     * Holds the name() of the PlaylistStatus at the time of the broadcast.
     */
    static final String         EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
    static final String         EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
    static final String         EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";

    // Extras for load
    static final String		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Extras for expand
    private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that stores the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app1011986.Audio572179.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final int MAX_AGE_MILLISECS = 86400000;  // 1 day

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus     status         = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader     playlistLoader;
    private volatile Playlist.PlaylistExpander   playlistExpander;
    /**
     * Set only by a cancel intent; it is read after a load and before an expansion starts.
     */
    private volatile boolean            cancelled;

    private   LocalBroadcastManager   broadcastManager;
    /**
     * Static so the playlist outlives this service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist             currentPlaylist;

    public Audio572179_PlaylistManager() {
        super("Audio572179_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist from the given file.
     *
     * @see android.app.IntentService
     */
    static Intent makeLoadIntent(Context context, String filename) {
        Intent res = new Intent(ACTION_LOAD, null, context, Audio572179_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its work in playlistLoader, so the loader is left alone while
        // the status is SAVING and a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so getStatus callers see the
                // request as started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // makeLoadIntent puts 0 here, so loads built with it skip the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);

                // A missing or empty filename ends the request with ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
                // returns a playlist only when the file is fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel flag on the service, the loader or the expander turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled()) &&
                        (playlistExpander == null || ! playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers can fetch the
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded. For example,
                        // with a max age of 86400000 and a file modified two days ago, the age is
                        // 172800000, so the status is STALE.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the source during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saveWhenDone to false, whatever the save extra says.
                final boolean saveWhenDone = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // A cancel that came before expansion started stops the request here, with no
                // resources read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;

                } else {

                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source's author, image, description
                            // and link.
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.link = sourcePlaylist.link;

                            // The four arrays are read from the resource ids in the intent, and
                            // build yields a new Playlist rather than changing the source.
                            playlist = playlistExpander.expand(filenames, titles,
                                            descriptions, trackTypes)
                                            .build();
                        }
                    }
                }

                // A cancel that arrived while expanding has cancelled the expander.
                if (playlistExpander == null || ! playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        // Otherwise, when getResources returns null, playlist stays null and the
                        // request ends as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, before currentPlaylist
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveWhenDone)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }

                // Note, the expander is not cleared so that the status can be checked. It is replaced by any future expansion.
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist or filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader kept in playlistLoader and writes it to the file; success
     * is set only after save returns, so an IOException or a missing playlist or filename ends in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is always set; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the status in this instance and in the shared preferences, so it can be
     * read while no instance of the service exists.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write, so broadcasts sent right afterwards carry
        // this status.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a getStatus call made right after setStatus sees the
            // new value.
            editor.commit();
        }
    }

    /**
     * The time is sampled before loading, and age = now - lastModified. Example: with a max age of
     * 86400000 and a file modified an hour ago, the age is 3600000, so the file is FRESH and
     * AudioService is told. A negative age (a future timestamp) counts as stale. A cancel without
     * a failure leaves the status as LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;

        try {
            final long nowMillis = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                final long age = nowMillis - playlistLoader.lastModified;

                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return res;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it, since an expansion can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the source for ACTION_EXPAND without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
