package com.callalor.tv.erictvinstaller.iptv

/**
 * Zap delay rule: a commit waits a short grace window after the last press,
 * plus the refill time needed to keep a token reserve, bounded by a maximum
 * reserve wait measured from the first press.
 */
object LiveZapDelayPolicy {
    /** Post-press grace window coalescing rapid consecutive presses. */
    const val AFTER_LAST_PRESS_MS: Long = 500L
    /** Upper bound on the refill wait, counted from the first press. */
    const val MAX_RESERVE_WAIT_MS: Long = 4_000L
    /** Tokens kept unspent before the open. */
    const val TOKENS_KEPT_BEFORE_OPEN: Double = 2.0
    /** Dwell applied to the EPG fallback for zap and live preview reloads. */
    const val EPG_FALLBACK_DWELL_MS: Long = 2_000L
    /**
     * Whether a pending deferred zap still lands: the fullscreen live view must
     * still be shown and the current channel must be the one at the first press.
     */
    fun pendingZapStillValid(
        fullscreenLiveShown: Boolean,
        channelIdAtFirstPress: Int?,
        currentChannelId: Int?,
    ): Boolean = fullscreenLiveShown && channelIdAtFirstPress == currentChannelId

    /**
     * Dwell the EPG fallback gets before its page install, per reload reason:
     * `zap_fullscreen` and `live_preview` dwell, everything else is immediate.
     */
    fun epgFallbackDwellMs(reason: String): Long = when (reason) {
        "zap_fullscreen", "live_preview" -> EPG_FALLBACK_DWELL_MS
        else -> 0L
    }

    /**
     * Whether a new EPG fallback request cancels a pending one: always when the
     * new request dwells, otherwise only when it targets the same stream with
     * at least the pending limit.
     */
    fun newEpgFallbackCancelsPending(
        newDwellMs: Long,
        newStreamId: Int,
        newLimit: Int,
        pendingStreamId: Int?,
        pendingLimit: Int,
    ): Boolean = newDwellMs > 0L || (pendingStreamId != null && pendingStreamId == newStreamId && newLimit >= pendingLimit)

    /**
     * Total (commit − press) delay: the refill time needed to bring
     * [availableTokens] back to [TOKENS_KEPT_BEFORE_OPEN] (NaN counts as full),
     * capped by what remains of [MAX_RESERVE_WAIT_MS] since the first press,
     * plus [AFTER_LAST_PRESS_MS].
     */
    fun commitDelayMs(
        availableTokens: Double,
        refillIntervalMs: Long,
        sinceFirstPressMs: Long = 0L,
    ): Long {
        // NaN counts as a full reserve, so it adds no refill wait. Example: 0.5 tokens available
        // needs 1.5 tokens.
        val tokensNeeded = (TOKENS_KEPT_BEFORE_OPEN - (if (availableTokens.isNaN()) TOKENS_KEPT_BEFORE_OPEN else availableTokens))
            .coerceAtLeast(0.0)
        // Negative elapsed time counts as zero. From 4000 ms after the first press onward the
        // budget is 0.
        val reserveBudgetMs = (MAX_RESERVE_WAIT_MS - sinceFirstPressMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        // Example: 1.5 tokens at 1000 ms each is 1500 ms. With 3000 ms since the first press the
        // budget is 1000 ms, so the wait is 1000 ms.
        val refillWaitMs = (tokensNeeded * refillIntervalMs.coerceAtLeast(0L)).toLong().coerceIn(0L, reserveBudgetMs)
        // The grace window is always added, so the result is never below 500 ms; the example above
        // gives 1500 ms.
        return AFTER_LAST_PRESS_MS + refillWaitMs
    }
}
