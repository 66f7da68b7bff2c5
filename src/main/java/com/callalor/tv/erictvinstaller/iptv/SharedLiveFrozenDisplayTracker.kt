package com.callalor.tv.erictvinstaller.iptv

/**
 * Détecte le mode d'échec « image figée mais son vivant » : le nombre d'images affichées stagne
 * alors que l'audio et la position de lecture avancent sur le même média. [observe] renvoie le
 * délai écoulé depuis le début du gel (remis à zéro dès que la condition n'est plus remplie).
 */
class SharedLiveFrozenDisplayTracker {
    private var previous: SharedLiveVideoOutputProbe? = null
    private var previousAtMs: Long = 0L
    private var frozenSinceMs: Long = 0L

    /** true uniquement au premier tick où le gel est confirmé (début d'une fenêtre). */
    var justArmed: Boolean = false
        private set

    fun reset() {
        previous = null
        previousAtMs = 0L
        frozenSinceMs = 0L
        justArmed = false
    }

    internal fun observe(probe: SharedLiveVideoOutputProbe, nowMs: Long): Long {
        // Cleared on every call, so justArmed stays true only until the next observe.
        justArmed = false
        val counters = probe.counters
        val last = previous
        val lastCounters = last?.counters
        val lastAtMs = previousAtMs
        // Only probes with counters become the reference, so a probe without counters makes the
        // next one incomparable and restarts detection.
        previous = if (counters != null) probe else null
        previousAtMs = nowMs
        // The first sample, or the one after a sample without counters, never reports a freeze.
        if (counters == null || last == null || lastCounters == null) {
            frozenSinceMs = 0L
            return 0L
        }
        // La position doit avoir avancé de plus de 200 ms depuis la mesure précédente.
        val frozen = counters.mediaGeneration == lastCounters.mediaGeneration &&
            nowMs > lastAtMs &&
            counters.displayedPictures > 0L &&
            counters.displayedPictures == lastCounters.displayedPictures &&
            counters.playedAudioBuffers > lastCounters.playedAudioBuffers &&
            last.timeMs >= 0L &&
            probe.timeMs > last.timeMs + 200L
        // Any break in the condition ends the window, and the next freeze starts a fresh one.
        if (!frozen) {
            frozenSinceMs = 0L
            return 0L
        }
        if (frozenSinceMs == 0L) {
            // The window starts at the previous sample, where the picture count already stalled;
            // samples at 1000 and 2000 ms return 1000 on arming.
            frozenSinceMs = lastAtMs
            justArmed = true
        }
        return nowMs - frozenSinceMs
    }
}
