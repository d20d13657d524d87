/*
 * Runs each load request on the IntentService worker thread, turning a saved cache file into a
 * registered AudioCacheMap. The outcome is reported in the broadcast action's suffix, and the file
 * name and MERGE_AND_DELETE flag are echoed so the receiver knows which request finished.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME) of the app's files into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011986.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only when load returns, so a missing or unreadable file
            // leaves the registration untouched.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev614087.app1011986.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.FILENAME", fileName);
        i.putExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev614087.app1011986.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
