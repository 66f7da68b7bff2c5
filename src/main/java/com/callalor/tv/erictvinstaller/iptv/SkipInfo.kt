/*
 * Plain data record grouping a segment index, millisecond positions and durations, dropped bytes,
 * keyframe flag and clock values.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SkipInfo(
    val segmentIndex: Int,
    val posMsP: Long,
    val posMsR: Long,
    val deltaMs: Long,
    val skippedMs: Long,
    val gapMs: Long,
    val droppedBytes: Long,
    val keyframe: Boolean,
    val clock: String,
    val backwards: Int,
    val clockR: Long,
)
