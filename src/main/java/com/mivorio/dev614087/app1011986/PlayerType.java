package com.mivorio.dev614087.app1011986;

// The kind of player the audio screens drive; the PLAYER_TYPE extra carries its ordinal (STREAM = 0)
public enum PlayerType {
    /**
     * The extra carries the ordinal, so a constant added before STREAM would change the value an
     * intent carries.
     */
    STREAM
}
