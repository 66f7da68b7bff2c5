/*
 * Holds the last accepted position and a guard deadline: anchor sets both, and accept checks each
 * candidate against them.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Keeps reported replay positions from jumping backwards during a guard period after [anchor].
 */
class ReplayPositionGuard {
    private var lastAcceptedPositionMs: Long = 0L
    private var guardUntilMs: Long = 0L

    fun anchor(positionMs: Long, nowMs: Long, guardMs: Long) {
        lastAcceptedPositionMs = positionMs.coerceAtLeast(0L)
        guardUntilMs = nowMs + guardMs
    }

    fun accept(
        candidateMs: Long,
        nowMs: Long,
        backwardThresholdMs: Long,
        holdBackwardsAfterGuard: Boolean = false
    ): Long {
        // Negative candidates are clamped to zero.
        val candidate = candidateMs.coerceAtLeast(0L)
        // Example: with last accepted 60000 and threshold 2000, a candidate of 50000 inside the
        // guard returns 60000, while 59000 falls through.
        if (nowMs < guardUntilMs || holdBackwardsAfterGuard) {
            if (candidate + backwardThresholdMs < lastAcceptedPositionMs) {
                return lastAcceptedPositionMs
            }
        }
        // A small backward move inside the guard is returned but not stored, so the anchored
        // position stays the baseline.
        if (candidate < lastAcceptedPositionMs && nowMs < guardUntilMs) {
            return candidate
        }
        lastAcceptedPositionMs = candidate
        return candidate
    }
}
