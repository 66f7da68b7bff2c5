package com.callalor.tv.erictvinstaller.iptv

/**
 * Espace les lancements de VOD et laisse un court délai après une fermeture :
 * - intervalle minimum fixe entre deux lancements ;
 * - cooldown court après un échec de démarrage ;
 * - hold de fermeture : 1s si le flux avait bien rendu des frames et sans erreur finale,
 *   5s sinon.
 */
internal object VodPlaybackStartGate {

    private const val MIN_START_INTERVAL_MS = 1_000L
    private const val STARTUP_FAILURE_COOLDOWN_MS = 6_000L
    private const val RECENT_CLOSE_REOPEN_DELAY_MS = 1_000L
    private const val FAILED_CLOSE_REOPEN_DELAY_MS = 5_000L

    private val lock = Any()
    private var nextAllowedStartAtMs = 0L
    private var startupFailureCooldownUntilMs = 0L
    private var recentCloseUrl: String? = null
    private var recentCloseHoldUntilMs = 0L

    fun reserveDelayMs(url: String): Long {
        synchronized(lock) {
            val now = System.currentTimeMillis()

            // These three waits do not feed into the result; reservationAtMs alone decides it.
            val sameUrlWaitMs = (recentCloseHoldUntilMs - now).coerceAtLeast(0L)
            val fixedWaitMs = (nextAllowedStartAtMs - now).coerceAtLeast(0L)
            val cooldownWaitMs = (startupFailureCooldownUntilMs - now).coerceAtLeast(0L)

            // The wait is until the latest of all holds. For example, a call 1s after a failed
            // close still waits 4000 ms.
            val reservationAtMs = maxOf(now, nextAllowedStartAtMs, startupFailureCooldownUntilMs, recentCloseHoldUntilMs)
            // The next slot is counted from the reservation, so later starts keep the minimum
            // interval after this one.
            nextAllowedStartAtMs = reservationAtMs + MIN_START_INTERVAL_MS
            return (reservationAtMs - now).coerceAtLeast(0L)
        }
    }

    fun noteStartupFailure(url: String) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // maxOf means a later failure can extend the cooldown but never shorten it.
            startupFailureCooldownUntilMs = maxOf(
                startupFailureCooldownUntilMs,
                now + STARTUP_FAILURE_COOLDOWN_MS
            )
        }
    }

    fun notePlaybackClosed(
        url: String,
        positionMs: Long,
        durationMs: Long,
        renderedFirstFrame: Boolean,
        finalUnavailable: Boolean
    ) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // finalUnavailable wins even if frames were rendered. A close with no rendered frame
            // counts as failed, so it gets 5s.
            val holdDelayMs =
                when {
                    finalUnavailable -> FAILED_CLOSE_REOPEN_DELAY_MS
                    renderedFirstFrame -> RECENT_CLOSE_REOPEN_DELAY_MS
                    else -> FAILED_CLOSE_REOPEN_DELAY_MS
                }
            recentCloseUrl = url
            // The hold can only be extended, never shortened, by a later close.
            recentCloseHoldUntilMs = maxOf(recentCloseHoldUntilMs, now + holdDelayMs)
        }
    }
}
