package com.callalor.tv.erictvinstaller.iptv

/**
 * Réglages Media3 / ExoPlayer pour le catchup.
 */
object ExoCatchupPolicy {
    const val PLAYER_NAME = "EricTV-catchup"

    /** Période d'avancement monotone (ms). */
    const val TIME_TICK_MS = 500L

    /**
     * When false, the byte target can stop loading before the time thresholds are met.
     */
    const val PRIORITIZE_TIME_OVER_SIZE = false

    /** Pause max (ms) avant ouverture du flux, pour ménager le portail. */
    const val PORTAL_THROTTLE_MAX_WAIT_MS = 5_000L

    /**
     * The minimum equals the maximum, so the player tries to keep 120 s buffered.
     */
    const val MIN_BUFFER_MS = 120_000

    const val MAX_BUFFER_MS = 120_000

    /**
     * Taille cible du buffer : réduite sur les appareils à peu de mémoire.
     */
    fun targetBufferBytes(): Int =
        if (DeviceProfile.isLowRamFireTv() || DeviceProfile.isLowHeapBox()) 8 * 1024 * 1024
        else 24 * 1024 * 1024

    /**
     * Playback starts with 2 s buffered, but needs 4 s after a stall. This way it does not stall
     * again right away.
     */
    const val BUFFER_FOR_PLAYBACK_MS = 2_000

    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 4_000

    /** Retries HTTP minimum du catchup. */
    const val HTTP_MIN_LOADABLE_RETRY_COUNT = 2

    /**
     * Au-delà de 12 h, une durée TS catchup est considérée comme non fiable.
     */
    const val TS_MAX_PLAUSIBLE_DURATION_US: Long = 12L * 60L * 60L * 1_000_000L

    /** Nombre de paquets TS parcourus pour chercher un horodatage. */
    const val TS_TIMESTAMP_SEARCH_PACKETS = 4_800

    /**
     * Équivalent octets de [TS_TIMESTAMP_SEARCH_PACKETS] (paquets TS de 188 octets).
     */
    const val TS_TIMESTAMP_SEARCH_BYTES: Int = TS_TIMESTAMP_SEARCH_PACKETS * 188

    /**
     * Vrai si une durée TS seekable dépasse [TS_MAX_PLAUSIBLE_DURATION_US].
     */
    fun tsDurationImplausible(seekable: Boolean, durationUs: Long): Boolean =
        seekable && durationUs > TS_MAX_PLAUSIBLE_DURATION_US
}
