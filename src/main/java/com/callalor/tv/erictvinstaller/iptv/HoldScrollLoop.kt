/*
 * Turns a key that stays down into continuous list scrolling: after a start delay it checks that
 * this hold candidate is still current and really held, then moves list focus one tick at a time
 * through moveListFocusTo. Key handlers must keep lastKeyDownMs, holdCandidateFirstDownMs, the
 * down count and the repeat flag up to date, since each check reads them. When the loop stops it
 * clears holdLoopRunning, holdScrollJob and holdDirection.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal suspend fun holdScrollLoop(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    scheduledCandidateFirstDownMs: Long,
    lastKeyDownMs: MutableState<Long>,
    scheduledAt: Long,
    streams: List<XtreamStream>,
    initialStreamIndex: Int,
    perfProfile: MutableState<HoldScrollProfile>,
    holdCandidateFirstDownMs: MutableState<Long>,
    holdScrollJob: MutableState<Job?>,
    lastPhysicalKeyUpAtMs: MutableState<Long>,
    holdSawNativeRepeat: MutableState<Boolean>,
    holdCandidateDownCount: MutableState<Int>,
    holdLoopRunning: MutableState<Boolean>,
    focusedItemIndex: MutableState<Int>,
    holdDirection: MutableState<Int>,
    title: String,
    streamListState: LazyListState,
    selectedStreamId: Int?,
    useSingleScrollMotor: Boolean,
    boxScope: BoxScope,
    pendingFocusSyncAfterHold: MutableState<Boolean>,
    pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    deferredHoverJob: MutableState<Job?>,
    scope: CoroutineScope,
    latestOnHover: State<(XtreamStream) -> Unit>,
    streamFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>,
) {
    val prof = perfProfile.value
    // The wait is never under 500 ms: a profile delay of 300 still waits 500.
    delay(maxOf(prof.initialDelayMs, 500L))

    // A newer key press replaced the candidate this job was scheduled for, so this job gives up
    // and frees the job slot.
    if (holdCandidateFirstDownMs.value != scheduledCandidateFirstDownMs) {
        holdScrollJob.value = null
        return
    }

    val elapsedFromLastMs = System.currentTimeMillis() - lastKeyDownMs.value
    val elapsedFirstDownMs = System.currentTimeMillis() - holdCandidateFirstDownMs.value
    // A key-up recorded after this candidate's first down means the key was released at least
    // once.
    val hasTrueRelease = lastPhysicalKeyUpAtMs.value > holdCandidateFirstDownMs.value
    // Hors tier HIGH, des appuis répétés avec relâchement réel comptent quand même
    // comme un maintien au-delà d'une durée min et d'un compteur DOWN min.
    val treatAsHoldRepeat = if (prof.tier == PerfTier.HIGH) {
        holdSawNativeRepeat.value || !hasTrueRelease
    } else {
        holdSawNativeRepeat.value || !hasTrueRelease ||
            (elapsedFirstDownMs >= 500L && holdCandidateDownCount.value >= 4)
    }
    // A key down must have arrived more than 80 ms after scheduling: with scheduledAt 1000, a last
    // down at 1050 ends the job.
    if (lastKeyDownMs.value <= scheduledAt + 80L || !treatAsHoldRepeat) {
        holdScrollJob.value = null
        return
    }
    // More than 300 ms without a key down means the key is no longer held.
    if (elapsedFromLastMs > 300L) {
        holdScrollJob.value = null
        return
    }

    holdLoopRunning.value = true
    val holdStartMs = System.currentTimeMillis()
    while (coroutineScope.isActive && streams.isNotEmpty()) {
        // The same 300 ms window is checked on every tick, so the loop ends soon after key downs
        // stop refreshing lastKeyDownMs.
        val stillPressed = System.currentTimeMillis() - lastKeyDownMs.value <= 300L
        if (!stillPressed) break
        // At most two items per tick, however long the hold has lasted.
        val targetStep = stepForElapsed(prof, System.currentTimeMillis() - holdStartMs).coerceAtMost(2)
        // An out-of-range focused index falls back to initialStreamIndex, clamped into the list.
        val focusedIdx = focusedItemIndex.value.takeIf { it in streams.indices } ?: initialStreamIndex.coerceIn(0, streams.size - 1)
        // Focus 3, direction -1, step 2 gives 1; at index 0 moving up, clamping gives 0 again, so
        // the next check stops the loop.
        val target = (focusedIdx + holdDirection.value * targetStep).coerceIn(0, streams.size - 1)
        // Arrivé en bout de liste : on arrête le défilement
        if (target == focusedIdx) break
        moveListFocusTo(
            streams,
            title,
            streamListState,
            selectedStreamId,
            useSingleScrollMotor,
            boxScope,
            focusedItemIndex,
            pendingFocusSyncAfterHold,
            pendingHoldHoverStreamRef,
            deferredHoverJob,
            scope,
            latestOnHover,
            lastKeyDownMs,
            streamFocusRequester,
            itemFocusRequesters,
            target,
            true,
        )
        // The profile's tick interval sets the scroll speed.
        delay(prof.tickIntervalMs)
    }
    holdLoopRunning.value = false
    holdScrollJob.value = null
    holdDirection.value = 0
}
