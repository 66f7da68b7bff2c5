/*
 * Decides which episode positions count as progress and whether an episode was really played for a
 * threshold. eligibleEpisodeProgressPositionMs filters single positions. reduceRealEpisodeProgress
 * folds successive position and clock samples into a per-session RealEpisodeProgressState, adding
 * only time that advanced at near real-time speed until the threshold is reached.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.max
import kotlin.math.min

private const val SERIES_UPDATE_ACK_REQUEST_TIMEOUT_MS = 30_000L
private const val SERIES_UPDATE_ACK_RETRY_DELAY_MS = 12_000L
private const val SERIES_UPDATE_MAX_SAMPLE_GAP_MS = 12_000L
const val SERIES_UPDATE_REAL_PROGRESS_THRESHOLD_MS = 3_000L

fun eligibleEpisodeProgressPositionMs(
    contentType: String?,
    positionMs: Long,
    durationMs: Long,
    requestedStartMs: Long
): Long? {
    if (contentType != "EPISODE" || positionMs < 0L) return null
    val effectivePosition = if (durationMs > 0L) positionMs.coerceAtMost(durationMs) else positionMs
    val effectiveStart = requestedStartMs.coerceAtLeast(0L)
    // Rejects positions more than 30 s before a requested start of at least 30 s; e.g. a start of
    // 120 s and a position of 80 s gives 110 < 120, so null.
    if (
        effectiveStart >= 30_000L &&
        effectivePosition + 30_000L < effectiveStart
    ) {
        return null
    }
    return effectivePosition
}

internal fun reduceRealEpisodeProgress(
    previous: RealEpisodeProgressState,
    sessionKey: String,
    positionMs: Long,
    elapsedMs: Long,
    thresholdMs: Long = SERIES_UPDATE_REAL_PROGRESS_THRESHOLD_MS,
    maxSampleGapMs: Long = SERIES_UPDATE_MAX_SAMPLE_GAP_MS
): RealEpisodeProgressState {
    if (sessionKey.isBlank() || positionMs < 0L || elapsedMs < 0L || thresholdMs <= 0L || maxSampleGapMs <= 0L) {
        return previous
    }
    // A new session, or a missing last sample, restarts tracking from this sample.
    if (previous.sessionKey != sessionKey || previous.lastPositionMs == null || previous.lastElapsedMs == null) {
        return RealEpisodeProgressState(
            sessionKey = sessionKey,
            lastPositionMs = positionMs,
            lastElapsedMs = elapsedMs
        )
    }
    if (previous.completed) return previous

    val elapsedDelta = elapsedMs - previous.lastElapsedMs
    // Repeated or backward clock samples are ignored, and the last sample stays unchanged.
    if (elapsedDelta <= 0L) return previous

    val positionDelta = positionMs - previous.lastPositionMs
    val next = previous.copy(lastPositionMs = positionMs, lastElapsedMs = elapsedMs)
    // Only count samples where the position advanced at roughly real-time speed.
    val validForwardPlayback = elapsedDelta <= maxSampleGapMs &&
        positionDelta > 0L &&
        positionDelta <= elapsedDelta + max(100L, elapsedDelta / 10L)
    // Seeks, pauses and gaps longer than maxSampleGapMs still move the last sample, so the next
    // delta starts here; e.g. an elapsed delta of 5000 allows up to 5500 of position advance.
    if (!validForwardPlayback) return next

    // Counts the smaller delta, capped at the threshold; e.g. three valid 1 s samples reach 3000
    // and mark the state completed.
    val countedMs = min(positionDelta, elapsedDelta)
    val nextVerifiedMs = min(thresholdMs, previous.verifiedMs + countedMs)
    return next.copy(
        verifiedMs = nextVerifiedMs,
        completed = nextVerifiedMs >= thresholdMs
    )
}
