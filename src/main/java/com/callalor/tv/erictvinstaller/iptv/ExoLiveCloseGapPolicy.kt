package com.callalor.tv.erictvinstaller.iptv

/**
 * Mesure le vrai silence noir : du vrai close au PITE surface suivant.
 * Jamais renseigné pour un fast switch ([closedByThisLaunch]).
 */
object ExoLiveCloseGapPolicy {
    /** @return ms, 0 pour un fast switch, -1 si inconnu */
    fun measuredGapMs(
        closedByThisLaunch: Boolean,
        lastRealCloseElapsedMs: Long,
        nowElapsedMs: Long,
    ): Long {
        if (closedByThisLaunch) return 0L
        // A close time of 0 or below means none was recorded, so the gap is unknown (-1).
        if (lastRealCloseElapsedMs <= 0L) return -1L
        // Clamped to zero, e.g. close 5000 and now 4990 give 0, not -10.
        return (nowElapsedMs - lastRealCloseElapsedMs).coerceAtLeast(0L)
    }
}
