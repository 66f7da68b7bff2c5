/*
 * Holds the timing and step settings for hold-to-scroll, picked per performance tier.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * In each profile here, accelCurve is sorted by its Long, starting at 0 with an Int of 1.
 */
data class HoldScrollProfile(
    val tier: PerfTier,
    val initialDelayMs: Long,
    val tickIntervalMs: Long,
    val accelCurve: List<Pair<Long, Int>>,
    val centerStepThreshold: Int,
)

/** The hold-to-scroll settings of [tier]: slower devices tick less often and take smaller steps. */
internal fun holdScrollProfileFor(tier: PerfTier): HoldScrollProfile = when (tier) {
    PerfTier.HIGH -> HoldScrollProfile(tier, initialDelayMs = 400L, tickIntervalMs = 70L, accelCurve = listOf(0L to 1, 1_200L to 2), centerStepThreshold = 2)
    PerfTier.MID -> HoldScrollProfile(tier, initialDelayMs = 450L, tickIntervalMs = 90L, accelCurve = listOf(0L to 1, 1_500L to 2), centerStepThreshold = 2)
    /**
     * LOW and ULTRA_LOW share one profile, whose curve never reaches a value above 1.
     */
    PerfTier.LOW, PerfTier.ULTRA_LOW -> HoldScrollProfile(tier, initialDelayMs = 500L, tickIntervalMs = 120L, accelCurve = listOf(0L to 1), centerStepThreshold = 1)
}
