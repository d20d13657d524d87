package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extras KEY and PATH) in a cache file that is not the current one
 * (extra AUDIO_CACHE_FILENAME): its registered map, else the file, else a new map. Then saves the
 * file and broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            // The registered map comes first, so changes held in memory are not replaced by an
            // older file. A missing file means a new map. Any other read error ends in ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Each setter reports to the listener, and the state is set last, so the final report
            // is DOWNLOADED.
            cache.setItemPath(key, intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.PATH"));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev614087.app1011986.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back, so the receiver gets KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
