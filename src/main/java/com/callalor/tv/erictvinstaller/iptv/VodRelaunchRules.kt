/*
 * Holds stateless VOD recovery rules with fixed thresholds. They cover the stall watchdog,
 * relaunch delays after a cut, resetting the retry budget, skipping short resume seeks, and
 * ignoring toggles while loading or relaunching. Callers pass in every time value and flag.
 */
package com.callalor.tv.erictvinstaller.iptv

object VodRelaunchRules {
    const val WATCHDOG_PROCESS_BYTES_SLICE = 64 * 1024L
    const val WATCHDOG_NO_DATA_MS = 9_000L
    const val WATCHDOG_HARD_LIMIT_MS = 30_000L
    const val WATCHDOG_PLAY_NOT_RETURNED_MS = 60_000L
    const val MIN_RESUME_SEEK_MS = 10_000L
    const val BUDGET_RESET_AFTER_PLAYING_MS = 60_000L

    val CUT_DELAYS_MS = longArrayOf(5_000L, 30_000L)

    fun watchdogByteCounter(countersReadable: Boolean, processRxBytes: Long, playerReadBytes: Long): Long {
        if (!countersReadable) return -1L
        // -1 marks unreadable counters. Process bytes are counted in 64 KiB slices, so 200,000
        // bytes gives 3. A negative process count falls back to the player's own byte count.
        return if (processRxBytes >= 0L) processRxBytes / WATCHDOG_PROCESS_BYTES_SLICE else playerReadBytes
    }

    fun cutRelaunchDelayMs(attempt: Int, tooManyRequests: Boolean, tooManyRequestsDelayMs: Long): Long =
        when {
            // Attempt 0 waits 5,000 ms and attempt 1 waits 30,000 ms. Attempt 2 or any negative
            // attempt returns -1, meaning no relaunch is left.
            attempt !in CUT_DELAYS_MS.indices -> -1L
            tooManyRequests -> tooManyRequestsDelayMs
            else -> CUT_DELAYS_MS[attempt]
        }

    fun attemptAfterCutRelaunch(attempt: Int, tooManyRequests: Boolean): Int =
        if (tooManyRequests) CUT_DELAYS_MS.size else attempt + 1

    fun stormAlertAllowed(
        isVodOrEpisode: Boolean,
        recoveryAttempt: Int,
        firstPlayingAtMs: Long,
        nowMs: Long,
    ): Boolean = !isVodOrEpisode || recoveryAttempt == 0 || budgetResets(firstPlayingAtMs, nowMs)

    fun familyMayChange(reason: String?, providerStatus: Int): Boolean =
        providerStatus !in 400..499 && reason != "end_reached_not_near_real_end"

    /**
     * A first-play time of 0 never resets the budget. For example, starting at 1,000 and checking
     * at 61,000 gives exactly 60,000 ms, which resets it.
     */
    fun budgetResets(firstPlayingAtMs: Long, nowMs: Long): Boolean =
        firstPlayingAtMs > 0L && nowMs - firstPlayingAtMs >= BUDGET_RESET_AFTER_PLAYING_MS

    fun skipResumeSeek(keepPositionMs: Long): Boolean =
        keepPositionMs in 1 until MIN_RESUME_SEEK_MS

    fun toggleIgnoredWhileLoading(
        isVodOrEpisode: Boolean,
        renderedFirstFrame: Boolean,
        finalUnavailable: Boolean,
        stoppedForBackground: Boolean,
        userPaused: Boolean,
    ): Boolean =
        isVodOrEpisode && !renderedFirstFrame && !finalUnavailable && !stoppedForBackground && !userPaused

    fun toggleIgnoredWhileRelaunchPending(
        isVodOrEpisode: Boolean,
        relaunchPending: Boolean,
        finalUnavailable: Boolean,
        stoppedForBackground: Boolean,
    ): Boolean =
        isVodOrEpisode && relaunchPending && !finalUnavailable && !stoppedForBackground

    fun troubleExpiresBeforeRelaunch(delayMs: Long, troubleTtlMs: Long): Boolean =
        delayMs >= troubleTtlMs

    fun watchdogDue(
        nowMs: Long,
        requestedAtMs: Long,
        playReturnedAtMs: Long,
        userPaused: Boolean,
        bytesKnown: Boolean,
        bytesFrozenMs: Long,
    ): Boolean {
        if (userPaused || requestedAtMs <= 0L) return false
        // Until play has returned for this request, only the 60 s limit applies. After that, the
        // watchdog fires at 30 s, or at 9 s if byte counts are known and have been frozen for at
        // least 9 s.
        if (playReturnedAtMs < requestedAtMs) {
            return nowMs - requestedAtMs >= WATCHDOG_PLAY_NOT_RETURNED_MS
        }
        val sincePlayReturnedMs = nowMs - playReturnedAtMs
        if (sincePlayReturnedMs >= WATCHDOG_HARD_LIMIT_MS) return true
        return sincePlayReturnedMs >= WATCHDOG_NO_DATA_MS &&
            bytesKnown &&
            bytesFrozenMs >= WATCHDOG_NO_DATA_MS
    }
}
