package com.callalor.tv.erictvinstaller.iptv

/**
 * Remaining wait time of a VLC surface transition gate, clamped to the
 * gate's maximum lifetime.
 */
object VlcSurfaceTransitionGatePolicy {
    /**
     * Example: a past deadline gives 0, and a deadline further away than maxLifetimeMs is capped
     * to it.
     */
    fun remainingMs(
        gatePresent: Boolean,
        nowMs: Long,
        deadlineMs: Long,
        maxLifetimeMs: Long
    ): Long =
        if (!gatePresent) 0L
        else (deadlineMs - nowMs).coerceIn(0L, maxLifetimeMs)
}
