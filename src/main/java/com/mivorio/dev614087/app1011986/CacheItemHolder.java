/*
 * Declares what a bound screen can ask of the audio cache, with entries keyed by source URI. It
 * can read and update an entry's state, progress, saved position and downloaded flag, start, force
 * or cancel downloads, delete cached files, and convert between URIs and cached file paths.
 */
package com.mivorio.dev614087.app1011986;

import android.app.PendingIntent;

/** What a bound screen may ask of the audio cache (AudioCacheService). */
public interface CacheItemHolder {

    /**
     * Receives a state for a given URI; nothing in this interface registers a listener.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    void setPlaybackPosition(String fromUri, int position);

    void setItemProgress(String fromUri, int progress, CacheItem.CacheState state);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemFlag(String fromUri, boolean downloaded);

    boolean download(String fromUri, boolean force, boolean autoplayOnFinish, PendingIntent onFinish);

    String getCacheDirPath();

    void mergeAndDelete(String fileName);

    void setCurrentFile(String fileName);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getCacheKey(String toPath);
}
