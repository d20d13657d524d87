package com.mivorio.dev614087.app1011986;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network as the audio cache sees it, and its download policy: downloads run whenever a
 * network is connected, queued ones are restarted only on Wi-Fi. Needs init() first, which
 * AudioCacheService does when it is created.
 */
final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // Only the application context is kept, so this static field holds no screen.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Throws NullPointerException if init() has not run. The active network info is null when
        // there is no network.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** A network is connected. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The download policy: a Wi-Fi network is connected. */
    static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        // Only a connected Wi-Fi network passes. Mobile data and other types return false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
