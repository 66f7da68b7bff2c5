/*
 * Computes the start and end timestamps of the replay timeline, only for URL-seek replay with a
 * positive program start.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object ReplayTimelineEdgePolicy {
    const val UNKNOWN_END_LABEL = "--:--"

    data class Edges(
        val startMs: Long,
        val endMs: Long?,
    )

    fun replayEdges(
        isReplayUrlSeekContext: Boolean,
        replayProgramStartMs: Long?,
        timelineDurationMs: Long,
    ): Edges? {
        if (!isReplayUrlSeekContext || replayProgramStartMs == null || replayProgramStartMs <= 0L) {
            return null
        }
        /**
         * The end is the start plus the duration: a start of 1000 and a duration of 600000 give
         * 601000. An unknown duration leaves the end null.
         */
        val endMs = if (timelineDurationMs > 0L) {
            replayProgramStartMs + timelineDurationMs
        } else {
            null
        }
        return Edges(startMs = replayProgramStartMs, endMs = endMs)
    }
}
