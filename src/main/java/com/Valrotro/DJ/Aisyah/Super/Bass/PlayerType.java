package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * How tracks are played; the screens stream them (PLAYER_TYPE extra 0).
 */
enum PlayerType {
    /**
     * The only type. PodcastPreferences falls back to it when none is stored.
     */
    STREAM
}
