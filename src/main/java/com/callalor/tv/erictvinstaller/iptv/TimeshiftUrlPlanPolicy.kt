package com.callalor.tv.erictvinstaller.iptv

internal object TimeshiftUrlPlanPolicy {
    /** Shortest timeline and URL window. */
    const val MIN_WINDOW_MS = 60_000L

    /** Shortest runway requested after the target. */
    const val RUNWAY_MIN_MS = 2 * 60_000L

    /** Longest runway requested after the target. */
    const val RUNWAY_MS = 5 * 60_000L

    /** Distance kept between the window end and the live edge. */
    const val EDGE_PULLBACK_MS = 60_000L

    /** Margin before the live edge that the runway does not count on. */
    const val EDGE_GUARD_MS = 3 * 60_000L

    /**
     * Never shorter than one minute, even at or before the programme start.
     */
    fun timelineDurationMs(nowMs: Long, programStartMs: Long): Long =
        (nowMs - programStartMs).coerceAtLeast(MIN_WINDOW_MS)

    fun timelinePositionMs(targetWallClockMs: Long, programStartMs: Long, nowMs: Long): Long {
        val durationMs = timelineDurationMs(nowMs = nowMs, programStartMs = programStartMs)

        return (targetWallClockMs - programStartMs).coerceIn(0L, durationMs)
    }

    fun urlStartMinuteMs(
        targetWallClockMs: Long,
        absoluteMinWallClockMs: Long,
        effectiveEndMs: Long,
    ): Long {
        // Clamped first, then floored to a whole minute, for example 125,000 to 120,000. If the
        // lower bound exceeds effectiveEndMs - MIN_WINDOW_MS, the upper bound wins.
        return (targetWallClockMs
            .coerceAtLeast(absoluteMinWallClockMs)
            .coerceAtMost(effectiveEndMs - MIN_WINDOW_MS) / 60_000L) * 60_000L
    }

    fun windowEndMs(targetWallClockMs: Long, nowMs: Long): Long {
        val safeTarget = targetWallClockMs

        val availableGapMs =
            (nowMs - safeTarget)
                .coerceAtLeast(MIN_WINDOW_MS)

        // Example gaps: 10 min gives 5 min of runway, 6 min gives 3 min, and 4 min gives 1 min,
        // raised to 2.
        val runwayMs =
            if (availableGapMs >= EDGE_GUARD_MS + RUNWAY_MS) {
                RUNWAY_MS
            } else {
                (availableGapMs - EDGE_GUARD_MS).coerceIn(
                    minimumValue = RUNWAY_MIN_MS,
                    maximumValue = RUNWAY_MS,
                )
            }

        val desiredEndMs = safeTarget + runwayMs
        val futureSafeEndMs = nowMs - EDGE_PULLBACK_MS
        val windowEndMs = minOf(desiredEndMs, futureSafeEndMs)

        // When the target is within a minute of nowMs, the nowMs cap wins and the window is
        // shorter than MIN_WINDOW_MS.
        return windowEndMs
            .coerceAtLeast(safeTarget + MIN_WINDOW_MS)
            .coerceAtMost(nowMs)
    }
}
