package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Allows foreground EPG work only outside Play Store builds.
 */
object EpgSyncForegroundPolicy {
    const val TIME_LIMIT_STOP_MIN_LOAD_MS: Long = 8L * 60L * 1000L

    /**
     * A stoppedAtMs of 0 or later than nowMs never triggers back-off.
     */
    const val TIME_LIMIT_STOP_FRESH_MS: Long = 15L * 60L * 1000L

    /**
     * The default assumes a Play Store build, so omitting the argument forbids foreground work.
     */
    fun foregroundAllowed(playStore: Boolean = true): Boolean = !playStore

    /**
     * A stop after a very long load most likely comes from a system time limit rather than an
     * incidental interruption.
     */
    fun stopLooksLikeTimeLimit(loadDurationMs: Long, playStore: Boolean = true): Boolean = playStore && loadDurationMs >= TIME_LIMIT_STOP_MIN_LOAD_MS

    /** True while a time-limit stop happened less than TIME_LIMIT_STOP_FRESH_MS ago. */
    fun shouldBackOffAfterTimeLimitStop(stoppedAtMs: Long, nowMs: Long, playStore: Boolean = true): Boolean = playStore && stoppedAtMs in 1..nowMs && nowMs - stoppedAtMs < TIME_LIMIT_STOP_FRESH_MS
}
