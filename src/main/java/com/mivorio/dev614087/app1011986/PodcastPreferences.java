package com.mivorio.dev614087.app1011986;

import android.content.Context;

/** The audio screens' player settings. */
public final class PodcastPreferences {
    /** The player the screens drive; streaming through AudioService is the only kind. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, and every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
