package com.callalor.tv.erictvinstaller.iptv

/**
 * Window-size rules applied while VLC subtitles are rendered.
 */
object VlcSubtitleWindowPolicy {
    /** Minimum interval between two window reopens while subtitles are forced. */
    const val REOPEN_MIN_INTERVAL_MS = 2000L

    /** Retry delay while a native `stop()` is in flight. */
    const val RETRY_DURING_NATIVE_STOP_MS = 500L

    /** Debounce for window-size changes while subtitles are forced. */
    const val APPLY_DEBOUNCE_MS = 150L

    /**
     * The window size to force, or null to stop forcing. Only forced while
     * subtitles are active, surfaces are attached and the reference is valid.
     */
    fun forcedWindowSize(
        subtitlesActive: Boolean,
        surfacesAttached: Boolean,
        reference: VlcWindowSize?
    ): VlcWindowSize? =
        reference?.takeIf { subtitlesActive && surfacesAttached && it.valid }

    /**
     * A reopen is needed when the only size applied since media start
     * differs from the forced size.
     */
    fun reopenNeededAtActivation(
        onlySizeSinceMediaStart: VlcWindowSize?,
        forced: VlcWindowSize
    ): Boolean = onlySizeSinceMediaStart != forced

    /**
     * Milliseconds to wait before the next window reopen while subtitles are
     * forced. Zero when the interval is already satisfied (including before
     * any reopen).
     */
    fun reopenWaitMs(nowMs: Long, lastReopenAtMs: Long): Long {
        // A non-positive timestamp means no reopen has happened yet, so there is no wait.
        if (lastReopenAtMs <= 0L) return 0L
        // Example: last reopen at 10000 and now 10500 gives 1500; now 12500 gives 0, never
        // negative.
        return (REOPEN_MIN_INTERVAL_MS - (nowMs - lastReopenAtMs)).coerceAtLeast(0L)
    }
}
