package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique pure de retry après un HTTP 403 sur un flux catchup.
 */
object ExoForbiddenRetryPolicy {

    /** Délais successifs (ms) : 1.5 / 3 / 5 s. */
    val DELAYS_MS: LongArray = longArrayOf(1_500L, 3_000L, 5_000L)

    /**
     * Décide si une erreur HTTP 403 sur flux catchup déclenche un retry
     * et, dans l'affirmative, quel délai appliquer.
     *
     * @param mode mode Exo (seul CATCHUP déclenche un retry).
     * @param httpStatus code HTTP de l'erreur (403 visé).
     * @param playbackConfirmed `true` si la lecture a déjà été confirmée.
     * @param attempt index du prochain essai (0 = premier retry, au-delà des délais = budget épuisé).
     * @return délai à appliquer avant le retry, ou `null` = pas de retry.
     */
    fun delayMsFor(
        mode: ExoEngineMode,
        httpStatus: Int,
        playbackConfirmed: Boolean,
        attempt: Int,
    ): Long? {
        if (mode != ExoEngineMode.CATCHUP) return null
        if (httpStatus != 403) return null
        // Once playback has been confirmed, a 403 is not retried.
        if (playbackConfirmed) return null
        // Attempt 0 waits 1500 ms, 1 waits 3000 ms, 2 waits 5000 ms, and 3 or more, or a negative
        // value, returns null. That allows at most three retries.
        if (attempt < 0 || attempt >= DELAYS_MS.size) return null
        return DELAYS_MS[attempt]
    }

    /**
     * @param trackTypes liste des types de piste (`C.TRACK_TYPE_VIDEO`, `AUDIO`, `TEXT`, …).
     * @return `true` si l'ensemble est audio-only (présence audio ET absence vidéo).
     */
    fun audioOnlyPlayback(trackTypes: List<Int>): Boolean {
        // An empty list, or one with text only, is not audio-only.
        val hasAudio = trackTypes.contains(androidx.media3.common.C.TRACK_TYPE_AUDIO)
        val hasVideo = trackTypes.contains(androidx.media3.common.C.TRACK_TYPE_VIDEO)
        return hasAudio && !hasVideo
    }
}
