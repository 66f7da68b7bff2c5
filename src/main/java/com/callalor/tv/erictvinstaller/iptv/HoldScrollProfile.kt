package com.callalor.tv.erictvinstaller.iptv

/**
 * Hold-to-scroll settings per PerfTier; delays and intervals are in milliseconds.
 */
data class HoldScrollProfile(
    val tier: PerfTier,
    val initialDelayMs: Long,
    val tickIntervalMs: Long,
    val accelCurve: List<Pair<Long, Int>>,
    val centerStepThreshold: Int,
)
