/*
 * Saves one registered cache map to the app's private files off the main thread and reports by
 * local broadcast. onStartCommand shows the foreground notification before each request is queued,
 * and onHandleIntent then writes the map and names the result in the broadcast action.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under extra FILENAME to that file of
 * the app's files, and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground a service started with startForegroundService owes, on AudioCacheService's channel. */
    static void showForeground(Service service) {
        // Only from Android O must a service started with startForegroundService call
        // startForeground promptly, so earlier releases get no notification here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_save_notification, new Notification.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the foreground is
        // shown at once even while earlier saves wait their turn.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        // Starting at ERROR makes an unregistered name (getRegisteredCache returning null) and a
        // failed write report the same result.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action suffix is SAVED or ERROR, and the file name lets the receiver match the reply
        // to its request.
        Intent i = new Intent("com.mivorio.dev614087.app1011986.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
