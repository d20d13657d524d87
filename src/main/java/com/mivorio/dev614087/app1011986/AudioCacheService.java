/*
 * Runs an Android service that keeps an AudioCacheMap of audio items for the selected cache file
 * and drives worker services by intent: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater is asked to record downloads
 * meant for another cache file. Their results return as local broadcasts to four inner receivers,
 * which update the map and rebroadcast AudioCache events. A static registry keyed by file name
 * keeps maps reachable across switches. Status changes stamp lastChangeTime, which is compared
 * with the last confirmed save to decide on saving. A counter of active downloads holds the
 * service in the foreground until it reaches zero.
 */
package com.mivorio.dev614087.app1011986;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves CacheItemHolder calls by delegating to the map in the cache field, which changes when
 * another cache file is selected; after onDestroy that field is null and the delegating methods
 * fall back to empty results.
 */
public class AudioCacheService extends Service implements CacheItemHolder {

    /**
     * Start time of the last save the saver confirmed for savingFileName; it starts at 0, so any
     * change recorded before the first confirmed save counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time at which startSaver launched the save now in flight; AudioCacheSaverReceiver copies it
     * into lastSaveTime only on a matching SAVED result.
     */
    private long saveStartTime;
    /**
     * Stamped by statusListener on every item status change and after a load or merge completes;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each receiver is created and registered once in onCreate, guarded by a null check, and
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Fetched in onCreate and used to repost download progress under the foreground notification's
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused; setContentText and setProgress change this shared builder, so
     * every later build carries the last values set on it.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Number of downloads still holding the service in the foreground; showForeground adds one,
     * each finish, cancel or error counted as this service's own removes one, and the value is
     * clamped at 0 before foreground is dropped.
     */
    private int foregroundCount;
    /**
     * Name of the selected cache file; the empty string means none has been chosen yet, which
     * setCurrentFile treats as the case for merging.
     */
    private String currentFileName = "";
    /**
     * File name of the save in flight, or empty; a second save of the same name is refused and
     * saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File name of the load in flight; it is null until onCreate sets it to the empty string, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then empties it, and startLoader empties it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * URIs of downloads this service is tracking; it is set to null whenever its last entry is
     * removed and recreated by addPending, so readers must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheItemHolder.StatusListener listener;
    /**
     * Static registry of maps by cache file name, created on first registration; being static, it
     * outlives any one service instance, and onDestroy removes nothing from it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's per-item delete results into DELETED broadcasts, or ERROR broadcasts
     * carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initialized during construction, before onCreate; Java runs field initializers in textual
     * order, so deleteListener is already set here, and moving this declaration above it would
     * pass null. Its status listener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * For every item status change: records the time, broadcasts STATUS_CHANGE with the state's
     * enum name and the URI, then forwards to listener if one is set.
     */
    private CacheItemHolder.StatusListener statusListener = new CacheItemHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev614087.app1011986.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev614087.app1011986.extra.FILE", fromUri);
            broadcaster.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates, including the ones built in
     * selectCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download and posts the notification as foreground under a fixed id;
     * repeated calls with the same id replace the shown notification instead of adding another.
     */
    private void showForeground(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name, any other map
     * replaces it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheMaps != null) {
                if (cache != null) AudioCacheService.cacheMaps.put(fileName, cache);
                else AudioCacheService.cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) ? AudioCacheService.cacheMaps.get(fileName) : null;
    }

    /**
     * Persists a notfound_ flag for the name in the private preferences file; apply writes it in
     * the background. isNotFound reads the flag so mergeAndDelete stops requesting that file.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one cache file unless the name is null or empty, the map is null,
     * or that same name is already being saved. The map is registered under the name first so it
     * can be found by name, and saveStartTime is taken before the start. Starting a save for
     * another name replaces savingFileName, after which results for the earlier name are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            Intent i;
            i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            // On Android O and later startForegroundService is used, which obliges the started
            // service to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.startForegroundService(i); else this.startService(i);
        }
    }

    /**
     * Switches to the map registered for fileName. If none is registered, it starts with an empty
     * map and loads the file in the background. With mergeReplaced set, the entries of the map being
     * replaced are merged into the registered one.
     */
    private void selectCache(String fileName, boolean mergeReplaced) {
        AudioCacheMap cache;
        cache = AudioCacheService.getRegisteredCache(fileName);
        if (cache == null) {
            // No registered map: a new empty one replaces the map in use, so the replaced map's
            // entries are not merged in this case, whatever mergeReplaced says.
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(fileName, this.cache);
            // The file is read in the background; when its LOADED result arrives and the name is
            // still current, selectCache runs again with merging, and if the registered map is
            // still this same object nothing is merged.
            this.startLoader(fileName);
        } else {
            // Listeners are reattached because a registered map may have been detached by
            // onDestroy, which clears them but leaves the map in the registry.
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            // The identity check keeps a map from being merged into itself.
            if (mergeReplaced && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentFileName = fileName;
    }

    /**
     * False for a null or empty name, or when no flag was ever stored for it.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Does nothing when no change came after the last confirmed save; with no current file name,
     * startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.saveFile(currentFileName);
        }
    }

    /**
     * Tells listeners the URI already has a downloaded file at toPath, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH", toPath);

        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Registers the map under the current name unconditionally, even when startSaver then skips
     * because a save of that name is still running, so switching back later finds this map through
     * getRegisteredCache.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(this.currentFileName, this.cache);
        this.saveFile(this.currentFileName);
    }

    /**
     * Example: a change at 1000 and a confirmed save started at 1200 give 1000 > 1200, false; a
     * further change at 1300 gives true until the next confirmed save.
     */
    private boolean hasUnsavedChanges() {
        // Equal times count as saved. lastSaveTime is set only when the saver reports SAVED, to the
        // time that save started.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * On Android O and later the builder uses the audio_cache channel, which onCreate creates.
     * Ongoing, alert-once and no timestamp let repeated progress updates replace the notification
     * silently; the title stays the downloading string.
     */
    private Notification.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this.getApplicationContext(), "audio_cache")
                    : new Notification.Builder(this.getApplicationContext()))
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Saves whatever map is current under the given name.
     */
    private void saveFile(String fileName) {
        this.startSaver(fileName, this.cache);
    }

    /**
     * ArraySet ignores a URI that is already present, so repeated DOWNLOADING broadcasts add
     * nothing.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless the name is null or empty or the same name
     * is already loading; unlike the saver it is always started with startService. A queued load
     * for the same name is dropped since it is now running.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent i;
            i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(i);
            if (fileName.equals(this.queuedFileName)) this.queuedFileName = "";
        }
    }

    /**
     * Each item setter is a no-op when there is no map, as after onDestroy.
     */
    @Override
    public final void setPlaybackPosition(String fromUri, int position) {
        if (this.cache != null) this.cache.setItemPosition(fromUri, position);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress, CacheItem.CacheState state) {
        if (this.cache != null) this.cache.setItemProgress(fromUri, progress, state);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) this.cache.setItemStatus(fromUri, status);
    }

    /**
     * Announces a finished download of fromUri to toPath.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH", toPath);

        this.broadcaster.sendBroadcast(i);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (this.cache != null) this.cache.setItemFlag(fromUri, downloaded);
    }

    /**
     * Returns true when the URI is already pending, already has a file on disk, or a download was
     * just started; false when there is no map, the URI is null or empty, or the network is down.
     * Without force, a cached entry whose file still exists is only marked READY; if its file no
     * longer exists, the method falls through and downloads again.
     */
    @Override
    public final boolean download(String fromUri, boolean force, boolean autoplayOnFinish, PendingIntent onFinish) {
        if (this.isPending(fromUri)) return true;

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            if (!force && this.cache.isCached(fromUri)) {
                toPath = this.cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // QUEUED is set before the downloader starts, so the statusListener broadcast goes
                // out first; a fresh path is created even if the entry had one, and the extra
                // reads it back from the map.
                this.cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(this.cache.getCacheDir()).mkdirs();
                toPath = this.cache.createFilePath(fromUri);
                this.cache.setItemPath(fromUri, toPath);
                Intent i = new Intent(this, FileDownloader.class);

                i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH", this.cache.getFilePath(fromUri));
                i.putExtra("com.mivorio.dev614087.app1011986.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", autoplayOnFinish);
                // The current file name travels with the request so the receiver can tell whether
                // the result belongs to the map still selected when it arrives.
                i.putExtra("com.mivorio.dev614087.app1011986.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                i.putExtra("com.mivorio.dev614087.app1011986.extra.TIMESTAMP", System.currentTimeMillis());

                if (onFinish != null) i.putExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT", onFinish);

                i.putExtra("com.mivorio.dev614087.app1011986.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");

                i.putStringArrayListExtra("com.mivorio.dev614087.app1011986.extra.UNACCEPTABLE_MIME_TYPES", list);

                // The foreground notification is shown before the downloader starts, with empty
                // text; setProgress(0, 0, false) shows no progress bar until PROGRESS broadcasts
                // arrive.
                this.showForeground(this.getNotificationBuilder().setContentText("").setProgress(0, 0, false).build());
                this.startService(i);

                // Tracked as pending so repeated requests return true at once and the completion
                // receivers know to decrement foregroundCount.
                this.addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Empty string when there is no map.
     */
    @Override
    public final String getCacheDirPath() {
        if (this.cache != null) return this.cache.getCacheDir();
        else return "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH", toPath);

        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message extra.
     */
    final void broadcastError() {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILE", "");
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Asks the loader to read another cache file in merge mode; AudioCacheLoaderReceiver then
     * folds that file into the current map and deletes it. Empty names, names flagged by
     * markNotFound, and the current file are skipped; fileName must not be null, since length() is
     * called on it.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 &&
                !AudioCacheService.isNotFound(this, fileName) &&
                !fileName.equals(this.currentFileName)) {
            Intent i;
            i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
            i.putExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE", true);
            this.startService(i);
        }
    }

    final void broadcastErrorMessage(String fileName, String error) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE", error);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILE", fileName);
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Selecting the same file does nothing. Switching from a named file saves the old one first,
     * then selects the new one without merging, so old entries stay with the old file. With no
     * file selected yet, entries gathered so far are merged into the new file's map if one is
     * registered. Without a map, as after onDestroy, the new file is selected without merging. An
     * empty name is ignored and a null one throws.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) return;
                else if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    this.saveCurrent();
                    this.selectCache(fileName, false);
                } else this.selectCache(fileName, true);
            } else this.selectCache(fileName, false);
        }
    }

    /**
     * False for a null URI or while no downloads are tracked.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: no forced re-download, no autoplay and no completion PendingIntent.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending the downloader its CANCEL action;
     * the item's status changes when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status;
            status = this.cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i;
                i = new Intent("com.mivorio.dev614087.app1011986.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev614087.app1011986.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev614087.app1011986.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(i);
            }
        }
    }

    /**
     * Requires a map, a non-empty URI, an available network and a cached entry; under those
     * conditions it returns true even if the path is empty and nothing is done. An existing file
     * is deleted in the background and its outcome arrives later through the callback; when the
     * file no longer exists the entry is reset at once, with no DELETED broadcast.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable()
                && this.cache.isCached(fromUri)) {
            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask.DeleteCallback callback;
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is selected at that moment; on success the entry loses its downloaded flag
                    // and returns to READY before DELETED is sent.
                    callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setItemFlag(fromUri, false);
                                AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                } else {
                    this.cache.setItemFlag(fromUri, false);
                    this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map these lookups return CacheItem.empty(), false or the empty string.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (this.cache != null) return this.cache.getItem(fromUri);
        else return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (this.cache != null) return this.cache.hasItem(fromUri);
        else return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (this.cache != null) return this.cache.isCached(fromUri);
        else return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (this.cache != null) return this.cache.getFilePath(fromUri);
        else return "";
    }

    @Override
    public final String getCacheKey(String toPath) {
        if (this.cache != null) return this.cache.getCacheKey(toPath);
        else return "";
    }

    /**
     * Announces that the named cache file finished loading or merging.
     */
    final void broadcastLoaded(String fileName) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent i) {
        return new ServiceBinder<CacheItemHolder>(this);
    }

    /**
     * Set-up order matters: the broadcaster is needed by every broadcast and registration below,
     * NetworkState must be ready before download checks it, and the static AudioCacheMap.cacheDir
     * is pointed at an audio folder under the app cache for every map.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.cacheDir = new File(this.getCacheDir(), "audio").getPath();

        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the audio_cache channel must exist before a notification built
        // for it is posted; it is low importance, hidden on the lock screen, and without badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map built at construction; a new one is made only if the field is null or the
        // shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        this.cache.statusListener = this.statusListener;

        IntentFilter filter;
        // Downloader results: start, progress, finish, cancel and error for any download.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFileName, so no save is treated as
        // running.
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        // Registering the loader receiver also resets loadingFileName, so no load is treated as
        // running.
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        // Updater results for downloads recorded into another cache file.
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) this.broadcaster.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so worker results no longer reach this instance. The save
     * runs before the map field is cleared, because startSaver registers this.cache under the
     * current name; the saver's SAVED result is no longer received. The map's listeners are then
     * detached, since the map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action, since equals is called on it. SAVE_CACHE and
     * LOAD_CACHE fall back to the current file name when none is given; if both are empty,
     * startSaver and startLoader ignore the request. SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.START")) {
            // nothing to do beyond keeping the service started
        } else if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.SAVE_CACHE")) {
            String fileName;
            fileName = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
            // otherwise it always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) this.saveFile(fileName);
        } else if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.LOAD_CACHE")) {
            String fileName;
            fileName = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) fileName = this.currentFileName;
            this.startLoader(fileName);
        } else if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.DOWNLOAD")) {
            this.download(intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev614087.app1011986.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of AudioCacheUpdater, which records a finished download into a cache file
     * other than the selected one; the URI comes in KEY and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.PATH");
                    // The completion PendingIntent is fired when autoplay was requested; a
                    // cancelled PendingIntent is ignored.
                    if (i.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false)) {
                        PendingIntent onFinish = i.getParcelableExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT");
                        if (onFinish != null) {
                            try {
                                onFinish.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still pending here releases a foreground slot; if
                    // FileDownloaderReceiver already removed it, only DOWNLOADED is sent again.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        --AudioCacheService.this.foregroundCount;
                        // The last active download ends foreground after starting a save of any
                        // unsaved changes, and removes the notification.
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancels and errors from the updater only release tracking and the foreground
                    // slot; no item status or broadcast is changed here.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader results. match is true when the request was made for the file that is
     * still selected; each action is applied when it matches or the current map already has an
     * entry for the URI. The action checks are separate ifs, but each intent carries one action,
     * so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            boolean match;
            String action;

            action = i.getAction();

            String fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.AUDIO_CACHE_FILENAME");
            match = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

            if ("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String toPath = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH");
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding here also tracks downloads that download did not add, so their
                        // end decrements foregroundCount without a matching showForeground; the
                        // clamp at 0 keeps the count from going negative.
                        AudioCacheService.this.addPending(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String toPath = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so status
                        // listeners already see the flag.
                        AudioCacheService.this.cache.setItemFlag(fromUri, true);
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (i.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY", false)) {
                            PendingIntent onFinish = i.getParcelableExtra("com.mivorio.dev614087.app1011986.extra.AUTOPLAY_INTENT");
                            if (onFinish != null) {
                                try {
                                    onFinish.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // mine must be computed before the URI is removed from pendingDownloads,
                        // or isPending would always be false here.
                        boolean mine = match || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (mine) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the current map also had the URI and was updated above,
                    // so the requesting file gets the result as well.
                    if (!match) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH");

                        // The updater gets every extra of the downloader result plus the owning
                        // file name, KEY and PATH; on O and later it is started as a foreground
                        // service.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent update = new Intent("com.mivorio.dev614087.app1011986.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (i != null) update.putExtras(i.getExtras());
                            update.putExtra("com.mivorio.dev614087.app1011986.extra.AUDIO_CACHE_FILENAME", fileName);
                            update.putExtra("com.mivorio.dev614087.app1011986.extra.KEY", fromUri);
                            update.putExtra("com.mivorio.dev614087.app1011986.extra.PATH", toPath);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AudioCacheService.this.startForegroundService(update); else AudioCacheService.this.startService(update);
                        }
                    }
                }
            }
            // The notification text is the last path segment: for /cache/audio/track.mp3 the title
            // is track.mp3, and a path without separators is used whole. The byte counts are cast
            // to int, so sizes beyond Integer.MAX_VALUE wrap, and a total of 0 shows no bar.
            if ("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || AudioCacheService.this.cache.hasItem(fromUri)) {
                        long value, max;
                        String fileTitle = "";
                        value = i.getLongExtra("com.mivorio.dev614087.app1011986.extra.PROGRESS_BYTES", 0L);
                        max = i.getLongExtra("com.mivorio.dev614087.app1011986.extra.TOTAL_BYTES", 0L);
                        String toPath = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.TO_PATH");
                        if (toPath != null) {
                            int lastSlashIndex;
                            lastSlashIndex =  toPath.lastIndexOf('/');
                            if (lastSlashIndex < 0) lastSlashIndex = toPath.lastIndexOf('\\');
                            if (lastSlashIndex >= 0) fileTitle = toPath.substring(lastSlashIndex + 1);
                            else fileTitle = toPath;
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileTitle).setProgress((int) max, (int) value, false).build();
                        // Posting under the foreground notification's id updates that same
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancelled downloads get CANCELLED status; mine is read before the URI leaves
            // pendingDownloads.
            if ("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || AudioCacheService.this.cache.hasItem(fromUri)) {
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean mine = match || AudioCacheService.this.isPending(fromUri);
                        if (mine) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                            }
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty error message is rebroadcast as ERROR with that message and no FILE
            // extra; otherwise broadcastError sends ERROR with an empty FILE.
            if ("com.mivorio.dev614087.app1011986.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || AudioCacheService.this.cache.hasItem(fromUri)) {
                        AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.broadcaster.sendBroadcast(error);
                        } else AudioCacheService.this.broadcastError();
                        boolean mine = match || AudioCacheService.this.isPending(fromUri);
                        if (mine) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
                            }
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results, acting only on the name in savingFileName. Every outcome
     * clears that name and starts a queued load, if any, so a load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Changes made while the saver was writing stay unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // Re-announces the save as the service's own SAVED event.
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev614087.app1011986.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcaster.sendBroadcast(saved);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results, both for plain loads of the selected file and for merge
     * loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName;
                boolean merge;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                merge = i.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    // Merge load of another file: its registered map absorbs the current map's
                    // entries and becomes the current map, registered under the current name. The
                    // merged file is then deleted from app-private storage, flagged not found,
                    // dropped from the registry and counted as a change, so the next save writes
                    // the merged data under the current name. Without a registered map nothing
                    // happens.
                    if (merge) {
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap cache;
                            cache = AudioCacheService.getRegisteredCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.deleteListener;
                                cache.statusListener = AudioCacheService.this.statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) cache.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                File file;
                                file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback;
                                    callback = new FileDeleteCallback(AudioCacheService.this, path);
                                    new FileDeleteTask(callback).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(fileName);
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still selected; selectCache
                        // with merging picks the registered map and merges the map in use into it
                        // when they differ, and lastChangeTime marks the result for the next save.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheService.this.selectCache(fileName, true);
                            if (fileName.equals(AudioCacheService.this.queuedFileName)) AudioCacheService.this.queuedFileName = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                // Cancel, not-found and error results of a plain load count only when they name
                // the load in flight.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName;
                boolean merge;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                merge = i.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE", false);
                // A merge load whose file does not exist is flagged so mergeAndDelete will not ask
                // for it again.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName;
                boolean merge;
                fileName = i.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
                merge = i.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!merge) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }

    }
}
