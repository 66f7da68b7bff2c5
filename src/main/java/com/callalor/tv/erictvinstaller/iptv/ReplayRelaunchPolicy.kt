/*
 * Turns the playback positions of a replay into relaunch decisions. The caller feeds each position
 * to noteTick, while decide appends one record per relaunch across five parallel lists.
 * noteRelaunchStarted, noteRendered and noteLandedBeforeTarget then annotate only the newest
 * record. noteUserSeek clears the memory and every record, but noteContentCut moves the memory and
 * keeps the records. Records older than the budget period are dropped from the front before they
 * are counted, so the give-up limit applies to a sliding window.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

/**
 * Decides where a stuck replay is relaunched and when to give up.
 *
 * The policy remembers the last position the replay was seen advancing at.
 * A relaunch resumes from there, plus [resumeMarginMs]. At most
 * [maxRelaunches] relaunches are allowed within [budgetPeriodMs].
 *
 * If relaunches keep landing on the same spot, or replay into a point that
 * already failed, the next target skips ahead. It moves at least
 * [skipAheadMs] forward and past the start of the next URL minute.
 */
class ReplayRelaunchPolicy(
    private val resumeMarginMs: Long = RESUME_MARGIN_MS,
    private val sameSpotWindowMs: Long = SAME_SPOT_WINDOW_MS,
    private val sameSpotPeriodMs: Long = SAME_SPOT_PERIOD_MS,
    private val skipAheadMs: Long = SKIP_AHEAD_MS,
    private val maxRelaunches: Int = MAX_RELAUNCHES,
    private val budgetPeriodMs: Long = BUDGET_PERIOD_MS,
    private val maxTickAdvanceMs: Long = MAX_TICK_ADVANCE_MS,
    private val urlMinuteMs: Long = URL_MINUTE_MS,
    private val urlPreMarginMs: Long = URL_PRE_MARGIN_MS,
    private val suspectJumpTrustTicks: Int = SUSPECT_JUMP_TRUST_TICKS,
    private val urlMinutePhaseMs: Long = 0L,
    private val earlyLandingMinGapMs: Long = EARLY_LANDING_MIN_GAP_MS,
    private val failedPointWindowMs: Long = FAILED_POINT_WINDOW_MS,
) {
    /**
     * Counts forward ticks since a suspect jump; a stall or backward step resets it to zero.
     */
    private var coherentTicksSinceJump = 0
    /**
     * True only when noteRelaunchStarted ran while a record exists, so rendering and early
     * landings are credited to the relaunch just started.
     */
    private var relaunchUrlStarted = false
    private var suspectJump = false
    /**
     * Highest trusted advancing position, or NO_MEMORY; ticks only raise it, but a seek, a cut or
     * a skip-ahead can lower it.
     */
    private var lastAdvancingMs = NO_MEMORY
    /**
     * -1 means there is no baseline, so the next tick only sets one.
     */
    private var previousTickMs = -1L
    /**
     * Latest trusted position even if below lastAdvancingMs; it is cleared on relaunch so decide
     * sees where the current attempt stalled.
     */
    private var lastSeenMs = NO_MEMORY

    // One entry per relaunch still inside the budget period, kept in parallel.
    private val relaunchAtMs = ArrayList<Long>()
    private val relaunchTargetMs = ArrayList<Long>()
    private val relaunchRendered = ArrayList<Boolean>()
    /**
     * Copy of lastSeenMs taken by decide, possibly NO_MEMORY, marking where playback stalled
     * before that relaunch.
     */
    private val relaunchSeenMs = ArrayList<Long>()
    private val relaunchLandedEarly = ArrayList<Boolean>()

    fun hasMemory(): Boolean = lastAdvancingMs != NO_MEMORY

    /**
     * lastAdvancingMs can be negative (a seek to 500 stores -500), hence the clamp; -1 means no
     * memory.
     */
    val lastAdvancingPositionMs: Long
        get() = if (hasMemory()) lastAdvancingMs.coerceAtLeast(0L) else -1L

    /**
     * Example with defaults: 100_000 then 125_000 is a 25_000 step above 10_000, so it is suspect
     * and is stored only after six more forward ticks, or earlier once within 10_000 of
     * lastAdvancingMs.
     */
    fun noteTick(realPositionMs: Long, advancing: Boolean) {
        if (realPositionMs < 0L) {
            previousTickMs = -1L
            return
        }
        val previous = previousTickMs
        previousTickMs = realPositionMs
        // Non-advancing ticks still refresh the baseline, so the next advancing delta is measured
        // from them.
        if (!advancing || previous < 0L) return
        val delta = realPositionMs - previous
        if (delta > maxTickAdvanceMs) {
            // Too large for one tick: not trusted until confirmed by coherent ticks.
            suspectJump = true
            coherentTicksSinceJump = 0
            return
        }
        if (delta <= 0L) {
            if (suspectJump) coherentTicksSinceJump = 0
            return
        }
        if (suspectJump) {
            coherentTicksSinceJump++
            val nearMemory = hasMemory() && realPositionMs - lastAdvancingMs <= maxTickAdvanceMs
            if (!nearMemory && coherentTicksSinceJump < suspectJumpTrustTicks) return
            suspectJump = false
            coherentTicksSinceJump = 0
        }
        lastSeenMs = realPositionMs
        // NO_MEMORY is Long.MIN_VALUE, so the first trusted position always passes.
        if (realPositionMs >= lastAdvancingMs) {
            lastAdvancingMs = realPositionMs
        }
    }

    /**
     * With no records, relaunchUrlStarted stays false. The cleared baseline keeps the jump to the
     * target from being measured as a tick delta.
     */
    fun noteRelaunchStarted() {
        relaunchUrlStarted = relaunchAtMs.isNotEmpty()
        previousTickMs = -1L
        suspectJump = false
        coherentTicksSinceJump = 0
        lastSeenMs = NO_MEMORY
    }

    fun relaunchAwaitingStart(): Boolean = relaunchAtMs.isNotEmpty() && !relaunchUrlStarted

    fun noteRendered() {
        if (relaunchRendered.isEmpty() || !relaunchUrlStarted) return
        relaunchRendered[relaunchRendered.size - 1] = true
    }

    /**
     * Sets memory so resumeTargetMs returns exactly targetMs: a seek to 300_000 stores 299_000,
     * and 299_000 + 1_000 gives 300_000 back. The budget also starts empty.
     */
    fun noteUserSeek(targetMs: Long) {
        lastAdvancingMs = targetMs - resumeMarginMs
        previousTickMs = -1L
        suspectJump = false
        coherentTicksSinceJump = 0
        relaunchUrlStarted = false
        lastSeenMs = NO_MEMORY
        relaunchAtMs.clear()
        relaunchTargetMs.clear()
        relaunchRendered.clear()
        relaunchSeenMs.clear()
        relaunchLandedEarly.clear()
    }

    /**
     * Same memory rule as noteUserSeek, but relaunch records and the budget are kept.
     */
    fun noteContentCut(targetMs: Long) {
        lastAdvancingMs = targetMs - resumeMarginMs
        previousTickMs = -1L
        suspectJump = false
        coherentTicksSinceJump = 0
        lastSeenMs = NO_MEMORY
    }

    /**
     * Example: target 600_000 and landing at 594_000 leave a 6_000 gap, above 5_000, so the record
     * is marked early; a landing at 596_000 is not.
     */
    fun noteLandedBeforeTarget(landedMs: Long, nowMs: Long) {
        if (landedMs < 0L) return
        purgeOlderThanBudget(nowMs)
        if (relaunchAtMs.isEmpty()) {
            noteContentCut(landedMs)
            return
        }
        val last = relaunchAtMs.size - 1
        if (relaunchUrlStarted && relaunchTargetMs[last] - landedMs > earlyLandingMinGapMs) {
            relaunchLandedEarly[last] = true
        }
    }

    fun resumeTargetMs(fallbackMs: Long): Long =
        if (hasMemory()) (lastAdvancingMs + resumeMarginMs).coerceAtLeast(0L) else fallbackMs

    /**
     * Purging first means only relaunches from the last 180_000 ms count. Every Relaunch result
     * appends a record and so uses budget.
     */
    fun decide(nowMs: Long, fallbackMs: Long): Decision {
        purgeOlderThanBudget(nowMs)
        if (relaunchAtMs.size >= maxRelaunches) return Decision.GiveUp
        var targetMs = resumeTargetMs(fallbackMs)
        val count = relaunchAtMs.size
        // Same spot means the target is within 20_000 of the previous target and that relaunch was
        // under 90_000 ms ago.
        val sameSpot = count >= 1 && sameSpotAs(count - 1, targetMs, nowMs)
        val seenMs = lastSeenMs
        // The last relaunch landed early and the replay stalled again near a
        // position where an earlier relaunch was also stuck.
        val replayedIntoFailedPoint = count >= 1 && relaunchLandedEarly[count - 1] && seenMs != NO_MEMORY &&
            (0 until count).any { index ->
                relaunchSeenMs[index] != NO_MEMORY &&
                    abs(seenMs - relaunchSeenMs[index]) <= failedPointWindowMs
            }
        // Counts as a rupture only if the newest relaunch had rendered before stalling again.
        val contentRupture = (sameSpot || replayedIntoFailedPoint) && relaunchRendered[count - 1]
        // A skip needs the last two relaunches at this spot, or a replay into a failed point.
        val skippedAhead = replayedIntoFailedPoint ||
            (sameSpot && count >= 2 && sameSpotAs(count - 2, targetMs, nowMs))
        if (skippedAhead) {
            // Move past the start of the next URL minute, not just a fixed step.
            val fromMs = (targetMs - resumeMarginMs).coerceAtLeast(0L)
            // Example with phase 0 and target 126_000: fromMs 125_000 gives next minute 180_000,
            // so the target becomes max(146_000, 186_000) = 186_000.
            val nextUrlMinuteMs =
                ((fromMs + urlMinutePhaseMs) / urlMinuteMs + 1L) * urlMinuteMs - urlMinutePhaseMs
            targetMs = maxOf(targetMs + skipAheadMs, nextUrlMinuteMs + urlPreMarginMs + resumeMarginMs)
            // Moving the memory makes later relaunches resume from the skipped position, not from
            // the stuck spot.
            lastAdvancingMs = targetMs - resumeMarginMs
        }
        // Tick state is reset so the seek to targetMs is not seen as a suspect jump.
        previousTickMs = -1L
        suspectJump = false
        coherentTicksSinceJump = 0
        relaunchUrlStarted = false
        relaunchAtMs.add(nowMs)
        relaunchTargetMs.add(targetMs)
        relaunchRendered.add(false)
        relaunchSeenMs.add(seenMs)
        relaunchLandedEarly.add(false)
        return Decision.Relaunch(
            targetMs,
            relaunchAtMs.size,
            sameSpot,
            contentRupture,
            skippedAhead,
            replayedIntoFailedPoint,
        )
    }

    /**
     * Compares a target against the record at index, both by distance and by how recently it ran.
     */
    private fun sameSpotAs(index: Int, targetMs: Long, nowMs: Long): Boolean =
        abs(targetMs - relaunchTargetMs[index]) <= sameSpotWindowMs &&
            nowMs - relaunchAtMs[index] < sameSpotPeriodMs

    /**
     * Records are appended in call order, so removal stops at the first one inside the window; all
     * five lists shrink together to stay aligned.
     */
    private fun purgeOlderThanBudget(nowMs: Long) {
        while (relaunchAtMs.isNotEmpty() && nowMs - relaunchAtMs[0] > budgetPeriodMs) {
            relaunchAtMs.removeAt(0)
            relaunchTargetMs.removeAt(0)
            relaunchRendered.removeAt(0)
            relaunchSeenMs.removeAt(0)
            relaunchLandedEarly.removeAt(0)
        }
    }

    companion object {
        const val BUDGET_PERIOD_MS = 180_000L
        const val EARLY_LANDING_MIN_GAP_MS = 5_000L
        const val FAILED_POINT_WINDOW_MS = 5_000L
        const val MAX_RELAUNCHES = 4
        const val MAX_TICK_ADVANCE_MS = 10_000L
        /**
         * Long.MIN_VALUE lets any real position compare above it.
         */
        private const val NO_MEMORY = Long.MIN_VALUE
        const val RESUME_MARGIN_MS = 1_000L
        const val SAME_SPOT_PERIOD_MS = 90_000L
        const val SAME_SPOT_WINDOW_MS = 20_000L
        const val SKIP_AHEAD_MS = 20_000L
        const val SUSPECT_JUMP_TRUST_TICKS = 6
        const val URL_MINUTE_MS = 60_000L
        const val URL_PRE_MARGIN_MS = 5_000L

        // Position of the frame start within its minute; 0 when unknown.
        fun urlMinutePhaseOf(frameStartWallMs: Long?): Long =
            frameStartWallMs?.mod(URL_MINUTE_MS) ?: 0L
    }

    /**
     * GiveUp once the window holds maxRelaunches records, otherwise Relaunch with the target and
     * the flags that chose it.
     */
    sealed class Decision {
        object GiveUp : Decision()

        /**
         * attempt is the number of records in the window including this one, so 1 to
         * maxRelaunches.
         */
        data class Relaunch(
            val targetMs: Long,
            val attempt: Int,
            val sameSpot: Boolean,
            val contentRupture: Boolean,
            val skippedAhead: Boolean,
            val replayedIntoFailedPoint: Boolean = false,
        ) : Decision()
    }
}
