package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

/**
 * Pure helpers for live/Timeshift playback edges.
 *
 * The player has three different time axes and must keep them separate:
 * - real program wall-clock time;
 * - the current TS URL base, because the window starts where this URL was opened;
 * - the engine position on this URL, because it always starts at 0.
 */
object TimeshiftEdgePolicy {

    // Margin before the requested minute at which a TS URL starts.
    const val URL_PRE_MARGIN_MS = 5_000L
    /**
     * These are raw playback-state values compared in engineAlive. Only these two states count as
     * alive.
     */
    const val ENGINE_STATE_READY = 3
    const val ENGINE_STATE_BUFFERING = 2
    const val ERROR_END_MARK = 1L
    /** Maximum gap between bar and player for the bar to follow the player. */
    const val BAR_FOLLOW_MAX_GAP_MS = 5_000L

    // Tolerances for piece extensions around the minute grid and the live edge.
    const val EXTEND_BEFORE_MINUTE_TOLERANCE_MS = 2_000L
    const val EXTEND_MINUTE_TOLERANCE_MS = 3_000L
    const val EXTEND_LIVE_EDGE_GUARD_MS = 10_000L

    const val OFFSET_SEEK_UNSEEKABLE_GRACE_MS = 3_000L

    /**
     * This is the scheduled length, stretched to now when the program overruns its end. It is
     * never negative. Example: start 0, end 3,600,000, now 4,000,000 gives 4,000,000.
     */
    fun programDurationMs(nowMs: Long, programStartMs: Long, programEndMs: Long): Long =
        maxOf(
            (programEndMs - programStartMs).coerceAtLeast(0L),
            (maxOf(programEndMs, nowMs) - programStartMs).coerceAtLeast(0L),
        )

    /**
     * Null when the duration is 0. The edge is 0 before the program starts and the full duration
     * once it is over.
     */
    fun liveEdgeMs(nowMs: Long, programStartMs: Long, programEndMs: Long): Long? {
        val durationMs = programDurationMs(nowMs, programStartMs, programEndMs)
        return if (durationMs <= 0L) null
        else (nowMs - programStartMs).coerceIn(0L, durationMs)
    }

    /** URL base derived from the item's media offset, when that offset is known and non-negative. */
    fun urlBaseFromItemMs(startPositionMs: Long, mediaOffsetMs: Long?): Long? =
        mediaOffsetMs
            ?.takeIf { it >= 0L }
            ?.let { startPositionMs - it }

    /**
     * Wall-clock position of the current TS URL start: the requested position minus the URL
     * pre-margin, floored to the minute grid.
     */
    fun urlBasePositionMs(programWallStartMs: Long, startPositionMs: Long): Long =
        ((startPositionMs + programWallStartMs - URL_PRE_MARGIN_MS) / 60_000L) * 60_000L -
            programWallStartMs

    /**
     * A known non-negative media offset wins. Otherwise the grid computation applies. Example:
     * wall start 30,000, position 125,000 gives 150,000, floored to 120,000, minus 30,000, so the
     * base is 90,000.
     */
    fun urlBasePositionMs(
        programWallStartMs: Long,
        startPositionMs: Long,
        mediaOffsetMs: Long?,
    ): Long =
        urlBaseFromItemMs(startPositionMs, mediaOffsetMs)
            ?: urlBasePositionMs(programWallStartMs, startPositionMs)

    /**
     * A player time of exactly 0 counts as unknown, like a negative one.
     */
    fun realPositionMs(urlBasePositionMs: Long?, playerTimeMs: Long): Long? =
        if (urlBasePositionMs == null || playerTimeMs <= 0L) null
        else (urlBasePositionMs + playerTimeMs).coerceAtLeast(0L)

    /**
     * Maps a post-seek player position to a timeline position relative to the seek anchor.
     * A negative observed position is treated as unknown.
     */
    fun anchoredPositionMs(
        startPositionMs: Long,
        targetLocalMs: Long,
        observedMs: Long,
    ): Long? =
        if (observedMs < 0L) null
        else (startPositionMs + observedMs - targetLocalMs).coerceAtLeast(0L)

    /** Tolerance for a seek to count as having landed on its target. */
    const val OFFSET_SEEK_TOLERANCE_MS = 5_500L

    /**
     * A negative observation is never within tolerance. Example: for a target of 60,000, 54,500
     * passes and 54,499 fails.
     */
    fun offsetWithinTolerance(observedMs: Long, targetLocalMs: Long): Boolean =
        observedMs >= 0L && kotlin.math.abs(observedMs - targetLocalMs) <= OFFSET_SEEK_TOLERANCE_MS

    enum class OffsetSeekWait {
        WAIT,
        READY,
        UNSEEKABLE,
    }

    /**
     * Decides whether an offset seek can be issued once the piece player is playing: ready when a
     * relay is active or the media duration covers the target, unseekable once the grace period
     * has elapsed without that, otherwise wait.
     */
    fun offsetSeekWait(
        playingConfirmed: Boolean,
        positionMs: Long,
        mediaDurationMs: Long,
        targetLocalMs: Long,
        relayActive: Boolean,
        advancingForMs: Long,
        unseekableGraceMs: Long,
    ): OffsetSeekWait = when {
        // This is checked first, so a relay or a long duration never makes the seek ready before
        // playing is confirmed.
        !playingConfirmed || positionMs < 0L -> OffsetSeekWait.WAIT
        // The duration must strictly exceed the target. A duration equal to it keeps waiting.
        relayActive || mediaDurationMs > targetLocalMs -> OffsetSeekWait.READY
        // A grace of 0 or less never yields UNSEEKABLE, so the result stays WAIT.
        unseekableGraceMs > 0L && advancingForMs >= unseekableGraceMs -> OffsetSeekWait.UNSEEKABLE
        else -> OffsetSeekWait.WAIT
    }

    /**
     * Decides whether the player drags the bar: only when settled, not paused by the user, with
     * no seek pending and with bar and player close enough.
     */
    fun barFollowsPlayer(
        settled: Boolean,
        userPaused: Boolean,
        seekPending: Boolean,
        gapMs: Long,
    ): Boolean = settled &&
        !userPaused &&
        !seekPending &&
        abs(gapMs) <= BAR_FOLLOW_MAX_GAP_MS

    /**
     * Reached position on the program timeline, capped at the logical position; falls back on
     * the logical position while the URL base or the player time is unknown.
     */
    fun reachedPositionMs(
        urlBasePositionMs: Long?,
        playerTimeMs: Long,
        logicalPositionMs: Long,
    ): Long =
        if (urlBasePositionMs == null || playerTimeMs <= 0L) logicalPositionMs
        else (urlBasePositionMs + playerTimeMs).coerceAtLeast(0L).coerceAtMost(logicalPositionMs)

    /**
     * Wall-clock start of the URL that extends playback to a target: the target minute, moved to
     * the next minute when it is not past the ended URL's start minute or when the target lies
     * beyond the minute tolerance (none after an error), plus the URL pre-margin.
     */
    fun extendTargetWallClockMs(
        rawTargetWallClockMs: Long,
        endedUrlStartWallClockMs: Long? = null,
        endedByError: Boolean = false,
    ): Long {
        // Example: raw 602,500 has remainder 2,500 within tolerance, giving 605,000. Raw 604,000
        // moves a minute, giving 665,000.
        val targetMinute = rawTargetWallClockMs.floorToMinute()
        // A target minute at or before the ended URL's start minute is pushed one minute later.
        val targetIsLastSecondBeforeTheAnchor =
            endedUrlStartWallClockMs != null && (
                targetMinute <= endedUrlStartWallClockMs.floorToMinute()
            )
        // After an error any remainder above 0 moves to the next minute. Only an exact minute
        // stays.
        val toleranceMs = if (endedByError) 0L else EXTEND_MINUTE_TOLERANCE_MS
        val remainder = rawTargetWallClockMs - targetMinute
        val urlMinute =
            if (targetIsLastSecondBeforeTheAnchor || remainder > toleranceMs) targetMinute + 60_000L
            else targetMinute
        return urlMinute + URL_PRE_MARGIN_MS
    }

    /** Natural end of a seekable piece = real reached position, not the approximated URL target. */
    fun extendTargetAfterPieceEndMs(
        rawTargetWallClockMs: Long,
        endedUrlStartWallClockMs: Long?,
        endedByError: Boolean,
        pieceSeekable: Boolean,
    ): Long {
        val jumpTarget = extendTargetWallClockMs(
            rawTargetWallClockMs,
            endedUrlStartWallClockMs,
            endedByError,
        )
        // Time left until the next minute. Example: raw 630,000 leaves 30,000.
        val finalRemainderMs = 60_000L - (rawTargetWallClockMs - rawTargetWallClockMs.floorToMinute())
        // Example: raw 630,000 with an ended start of 545,000 is true, so a seekable natural end
        // returns 630,000 instead of 665,000.
        val lastSecondOfPieceIsTooLate =
            endedUrlStartWallClockMs != null &&
                rawTargetWallClockMs.floorToMinute() > endedUrlStartWallClockMs.floorToMinute() &&
                rawTargetWallClockMs - rawTargetWallClockMs.floorToMinute() > EXTEND_MINUTE_TOLERANCE_MS &&
                finalRemainderMs > EXTEND_BEFORE_MINUTE_TOLERANCE_MS
        return if (!pieceSeekable || endedByError || !lastSecondOfPieceIsTooLate) jumpTarget
        else rawTargetWallClockMs
    }

    /** True when the target lies within the live edge guard of now. */
    fun caughtUpLive(rawTargetWallClockMs: Long?, nowMs: Long): Boolean =
        rawTargetWallClockMs != null &&
            rawTargetWallClockMs >= nowMs - EXTEND_LIVE_EDGE_GUARD_MS

    /** Action at a piece end: extend, return to live or stop. */
    fun pieceEndAction(
        canExtend: Boolean,
        caughtUpLive: Boolean,
        canReturnToLive: Boolean,
        userSeekPending: Boolean,
    ): PieceEndAction = when {
        // Extension takes priority. A pending user seek blocks only the return to live.
        canExtend -> PieceEndAction.EXTEND
        caughtUpLive && canReturnToLive && !userSeekPending -> PieceEndAction.RETURN_TO_LIVE
        else -> PieceEndAction.STOP
    }

    enum class PieceEndAction { EXTEND, RETURN_TO_LIVE, STOP }

    /** The engine is alive when it has no error and is ready or buffering. */
    fun engineAlive(playbackState: Int, errorCode: Int): Boolean =
        errorCode == 0 &&
            (playbackState == ENGINE_STATE_READY || playbackState == ENGINE_STATE_BUFFERING)

    /**
     * An HTTP error marks the window edge only for a Timeshift piece on the Android engine that
     * has rendered its first frame, with a bad HTTP status, and whose source is not a TS file.
     */
    fun httpErrorIsWindowEdge(
        timeshift: Boolean,
        androidEngine: Boolean,
        renderedFirstFrame: Boolean,
        badHttpStatus: Boolean,
        sourceIsTsFile: Boolean,
    ): Boolean =
        timeshift &&
            androidEngine &&
            renderedFirstFrame &&
            badHttpStatus &&
            !sourceIsTsFile

    /** An Android piece is seekable only once its duration is known. */
    fun pieceSeekable(androidEngine: Boolean, pieceDurationMs: Long): Boolean =
        androidEngine && pieceDurationMs > 0L

    /**
     * Whether playback can resume in place after a pause: the pause must stay within
     * [maxPauseMs], the Android engine must be alive on a piece of known duration, the bar must
     * be settled and not held, and nothing may be stopped, unavailable or pending.
     */
    fun resumeInPlace(
        maxPauseMs: Long,
        pausedForMs: Long,
        androidEngine: Boolean,
        engineAlive: Boolean,
        pieceDurationMs: Long,
        barSettled: Boolean,
        barHeld: Boolean,
        stoppedAwaitingUser: Boolean,
        unavailable: Boolean,
        stoppedForBackground: Boolean,
        seekPending: Boolean,
    ): Boolean =
        maxPauseMs > 0 &&
            pausedForMs in 0..maxPauseMs &&
            androidEngine &&
            engineAlive &&
            pieceDurationMs > 0 &&
            barSettled &&
            !barHeld &&
            !stoppedAwaitingUser &&
            !unavailable &&
            !stoppedForBackground &&
            !seekPending

    /**
     * Integer division truncates toward zero, so negative values round up. Example: -30,000 gives
     * 0.
     */
    private fun Long.floorToMinute(): Long = (this / 60_000L) * 60_000L
}
