/*
 * Extension helpers on the now/next EPG snapshot that work out live progress from the current
 * clock and compare the fields shown inline.
 */
package com.callalor.tv.erictvinstaller.iptv

fun EpgNowNextSnapshot.liveProgress(nowMs: Long = System.currentTimeMillis()): Float {
    val start = nowStartMs
    val end = nowEndMs
    // Progress is recomputed only for a valid window, where start is set and end is after start.
    // For example, start 1000, end 3000 and now 2500 give 0.75, clamped to 0..1. Otherwise the
    // stored nowProgress is returned.
    return if (start > 0L && end > start) {
        ((nowMs - start).toFloat() / (end - start).coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)
    } else nowProgress
}

fun EpgNowNextSnapshot.hasLiveProgress(nowMs: Long = System.currentTimeMillis()): Boolean = nowStartMs > 0L && nowEndMs > nowStartMs && nowMs in nowStartMs until nowEndMs

internal fun EpgNowNextSnapshot.hasSameInlineDisplay(other: EpgNowNextSnapshot): Boolean =
    streamId == other.streamId && nowTitle == other.nowTitle && nowStartMs == other.nowStartMs &&
        nowEndMs == other.nowEndMs && nextTitle == other.nextTitle && nextStartMs == other.nextStartMs
