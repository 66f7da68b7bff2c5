/*
 * Resets the stream list's bookkeeping for hold-scroll, long-press and hover when its effect is
 * disposed. Each field is state that this class is handed, not state it creates. Dispose cancels
 * the two running jobs and clears them. It then puts every flag, timestamp and counter back to
 * false, null or zero, so the next composition starts with no leftover hold or pending long press.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class XtreamHoverCleanupEffect(
    private val pendingHoldHoverStreamRef: java.util.concurrent.atomic.AtomicReference<XtreamStream?>,
    private val holdScrollJobState: MutableState<Job?>,
    private val streamLongPressJobState: MutableState<Job?>,
    private val streamOkDownAtState: MutableState<Long?>,
    private val streamLongPressTriggeredState: MutableState<Boolean>,
    private val streamSuppressClickAfterLongPressState: MutableState<Boolean>,
    private val holdLoopRunningState: MutableState<Boolean>,
    private val pendingFocusSyncAfterHoldState: MutableState<Boolean>,
    private val lastImmediateMoveAtMsState: MutableState<Long>,
    private val lastPhysicalKeyUpAtMsState: MutableState<Long>,
    private val holdCandidateDirectionState: MutableState<Int>,
    private val holdCandidateFirstDownMsState: MutableState<Long>,
    private val holdCandidateDownCountState: MutableState<Int>,
    private val holdSawNativeRepeatState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelling before clearing the reference stops a running hold-scroll loop from acting
        // after disposal.
        holdScrollJobState.value?.cancel(); holdScrollJobState.value = null
        streamLongPressJobState.value?.cancel(); streamLongPressJobState.value = null
        streamOkDownAtState.value = null
        streamLongPressTriggeredState.value = false
        streamSuppressClickAfterLongPressState.value = false
        holdLoopRunningState.value = false
        pendingFocusSyncAfterHoldState.value = false
        // Clearing the atomic reference drops any stream still waiting to be hovered after a hold.
        pendingHoldHoverStreamRef.set(null)
        lastImmediateMoveAtMsState.value = 0L
        lastPhysicalKeyUpAtMsState.value = 0L
        holdCandidateDirectionState.value = 0
        holdCandidateFirstDownMsState.value = 0L
        holdCandidateDownCountState.value = 0
        holdSawNativeRepeatState.value = false
    }
}
