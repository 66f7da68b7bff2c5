package com.callalor.tv.erictvinstaller.iptv

/**
 * Decisions taken when a VLC video surface is destroyed.
 */
object VlcSurfaceDisposePolicy {
    /**
     * Only INLINE runs native work on the caller; INLINE, DEFER_STOP_IN_FLIGHT and SKIP_ABANDONED
     * mark the player as prepared.
     */
    enum class Action {
        SKIP_RELEASED, SKIP_NO_PLAYER, SKIP_ABANDONED, SKIP_PREPARED, DEFER_STOP_IN_FLIGHT, INLINE,
    }

    /** Extra margin added to the deferred wait budget. */
    const val DEFERRED_WAIT_MARGIN_MS = 100L

    /**
     * The first matching condition wins, so a released player yields SKIP_RELEASED even while a
     * native stop is in flight.
     */
    fun decide(
        released: Boolean,
        playerPresent: Boolean,
        abandoned: Boolean,
        alreadyPrepared: Boolean,
        nativeStopInFlight: Boolean
    ): Action = when {
        released -> Action.SKIP_RELEASED
        !playerPresent -> Action.SKIP_NO_PLAYER
        abandoned -> Action.SKIP_ABANDONED
        alreadyPrepared -> Action.SKIP_PREPARED
        // Reached only when no skip applies; the work is deferred rather than run inline while a
        // stop is in flight.
        nativeStopInFlight -> Action.DEFER_STOP_IN_FLIGHT
        else -> Action.INLINE
    }

    /** True when the native work runs inline on the caller. */
    fun runsNativeOnCaller(action: Action): Boolean = action == Action.INLINE

    /** True for the actions after which the player is marked as prepared. */
    fun marksPlayerPrepared(action: Action): Boolean =
        action == Action.INLINE ||
            action == Action.DEFER_STOP_IN_FLIGHT ||
            action == Action.SKIP_ABANDONED

    /** Settle time, capped on the main thread and never negative. */
    fun boundedSettleMs(settleMs: Long, mainThreadCapMs: Long, onMainThread: Boolean): Long =
        (if (onMainThread) settleMs.coerceAtMost(mainThreadCapMs) else settleMs)
            .coerceAtLeast(0L)

    /** Bounded settle plus post-detach wait plus a fixed margin. */
    fun deferredWaitBudgetMs(
        settleMs: Long,
        postDetachMs: Long,
        mainThreadCapMs: Long,
        onMainThread: Boolean
    ): Long =
        boundedSettleMs(settleMs, mainThreadCapMs, onMainThread) +
            postDetachMs.coerceAtLeast(0L) +
            DEFERRED_WAIT_MARGIN_MS

    /** Pending count after a player is abandoned. */
    fun pendingAfterAbandon(current: Int): Int = current.coerceAtLeast(0) + 1

    /** Pending count after a release completes; never negative. */
    fun pendingAfterRelease(current: Int): Int = (current - 1).coerceAtLeast(0)

    /** Whether a deferred step still targets this exact player instance. */
    fun deferredStepStillWanted(preparedMarker: Any?, player: Any?): Boolean =
        player != null && preparedMarker === player
}
