package com.mivorio.dev614087.app1011986;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Plays the playlist handed over by the audio screens (work in progress)
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    // Called by the playlist managers on their worker thread when a saved playlist has been loaded
    static void onPlaylistLoaded(final Playlist playlist) {
    }

    // Called by the playlist managers with the playlist as it was before expansion
    static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
