/*
 * Holds the coroutine bodies that the stream list's key handler launches; each class captures at
 * launch the state it needs and runs as a suspend (CoroutineScope) -> Unit. StreamLongPressTask
 * and SuppressedClickTask share streamSuppressClickAfterLongPress: the first hands it to
 * LongPressFunction, and the second clears it 120 ms later. HoldScrollStep and HoldScrollLoop
 * forward their captured fields unchanged to moveListFocusTo and holdScrollLoop. KeyDownScrollLoop
 * runs its own loop: it reads lastKeyDownMs, which key downs keep updating, and writes
 * focusedItemIndex, holdLoopRunning, holdDirection and holdScrollJob.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Tâches lancées par [StreamKeyHandler] dans la portée de la liste (`scope.launch(block = …)`). */

/** OK held 450 ms on a channel (as in the sidebar): its long press, once per press. */
internal class StreamLongPressTask(
    private val onStreamLongPress: (XtreamStream) -> Unit,
    private val okStream: XtreamStream,
    private val streamOkDownAt: MutableState<Long?>,
    private val streamLongPressTriggered: MutableState<Boolean>,
    private val streamSuppressClickAfterLongPress: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Builds a LongPressFunction with a 450 ms threshold and the callback bound to the stream
     * captured at key down, then runs it at once; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        LongPressFunction(450L, { onStreamLongPress(okStream) }, streamOkDownAt, streamLongPressTriggered, streamSuppressClickAfterLongPress)()
    }
}

/** After a long press, the click of the same release stays swallowed for 120 ms. */
internal class SuppressedClickTask(
    private val streamSuppressClickAfterLongPress: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag stays set for 120 ms, so the click that arrives with the release of a long
        // press still sees it and is dropped.
        delay(120)
        streamSuppressClickAfterLongPress.value = false
    }
}

/** One immediate move of a key press (single scroll motor). */
internal class HoldScrollStep(
    private val nextFocusIndex: Int,
    private val streams: List<XtreamStream>,
    private val title: String,
    private val streamListState: LazyListState,
    private val selectedStreamId: Int?,
    private val useSingleScrollMotor: Boolean,
    private val thisBox: BoxScope,
    private val focusedItemIndex: MutableState<Int>,
    private val pendingFocusSyncAfterHold: MutableState<Boolean>,
    private val pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    private val deferredHoverJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val latestOnHover: State<(XtreamStream) -> Unit>,
    private val lastKeyDownMs: MutableState<Long>,
    private val streamFocusRequester: FocusRequester,
    private val itemFocusRequesters: Array<FocusRequester>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Only nextFocusIndex and the trailing false differ between steps; every other argument is
        // the list state captured when the key was handled.
        moveListFocusTo(
            streams, title, streamListState, selectedStreamId, useSingleScrollMotor, thisBox, focusedItemIndex,
            pendingFocusSyncAfterHold, pendingHoldHoverStreamRef, deferredHoverJob, scope, latestOnHover, lastKeyDownMs,
            streamFocusRequester, itemFocusRequesters, nextFocusIndex, false,
        )
    }
}

/** The hold loop of a press sequence (single scroll motor): [holdScrollLoop] for the sequence first down at [candidateDownMs]. */
internal class HoldScrollLoop(
    private val candidateDownMs: Long,
    private val lastKeyDownMs: MutableState<Long>,
    private val firstObservedDownMs: Long,
    private val streams: List<XtreamStream>,
    private val initialStreamIndex: Int,
    private val perfProfile: MutableState<HoldScrollProfile>,
    private val holdCandidateFirstDownMs: MutableState<Long>,
    private val holdScrollJob: MutableState<Job?>,
    private val lastPhysicalKeyUpAtMs: MutableState<Long>,
    private val holdSawNativeRepeat: MutableState<Boolean>,
    private val holdCandidateDownCount: MutableState<Int>,
    private val holdLoopRunning: MutableState<Boolean>,
    private val focusedItemIndex: MutableState<Int>,
    private val holdDirection: MutableState<Int>,
    private val title: String,
    private val streamListState: LazyListState,
    private val selectedStreamId: Int?,
    private val useSingleScrollMotor: Boolean,
    private val thisBox: BoxScope,
    private val pendingFocusSyncAfterHold: MutableState<Boolean>,
    private val pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    private val deferredHoverJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val latestOnHover: State<(XtreamStream) -> Unit>,
    private val streamFocusRequester: FocusRequester,
    private val itemFocusRequesters: Array<FocusRequester>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The lambda's own coroutineScope goes first as the scope the loop checks, while the
        // captured scope field is forwarded separately further down.
        holdScrollLoop(
            coroutineScope, candidateDownMs, lastKeyDownMs, firstObservedDownMs, streams, initialStreamIndex, perfProfile,
            holdCandidateFirstDownMs, holdScrollJob, lastPhysicalKeyUpAtMs, holdSawNativeRepeat, holdCandidateDownCount,
            holdLoopRunning, focusedItemIndex, holdDirection, title, streamListState, selectedStreamId, useSingleScrollMotor,
            thisBox, pendingFocusSyncAfterHold, pendingHoldHoverStreamRef, deferredHoverJob, scope, latestOnHover,
            streamFocusRequester, itemFocusRequesters,
        )
    }
}

/**
 * The hold loop when each row takes the focus itself: the key's own downs move one row (focus
 * traversal); once the key is held past the profile's first delay, the loop moves the focus by the
 * profile's steps until the key is released (no down for 300 ms) or the list ends.
 */
internal class KeyDownScrollLoop(
    private val startedAt: Long,
    private val lastKeyDownMs: MutableState<Long>,
    private val streams: List<XtreamStream>,
    private val streamListState: LazyListState,
    private val perfPrefs: SharedPreferences,
    private val perfProfile: MutableState<HoldScrollProfile>,
    private val holdLoopRunning: MutableState<Boolean>,
    private val focusedItemIndex: MutableState<Int>,
    private val holdDirection: MutableState<Int>,
    private val itemFocusRequesters: Array<FocusRequester>,
    private val holdScrollJob: MutableState<Job?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val prof = perfProfile.value
        // The profile is read once before the delay, so a change to perfProfile during a hold only
        // takes effect on the next press.
        delay(prof.initialDelayMs)
        // Ends without scrolling when no down came after startedAt (a single press) or the last
        // down is over 300 ms old (key released). Example: startedAt 1000, delay 400, last down
        // 1000 → ends; last down 1350, checked at 1400 → 50 ms old, so the loop starts.
        if (lastKeyDownMs.value <= startedAt || System.currentTimeMillis() - lastKeyDownMs.value > 300L) {
            holdScrollJob.value = null
            return
        }
        holdLoopRunning.value = true
        val holdStartMs = System.currentTimeMillis()
        // A gap of more than 300 ms since the last down counts as the release. A non-empty list
        // keeps lastIndex at 0 or more for the coerceIn calls below.
        while (coroutineScope.isActive && streams.isNotEmpty() && System.currentTimeMillis() - lastKeyDownMs.value <= 300L) {
            val current = focusedItemIndex.value.coerceIn(0, streams.lastIndex)
            // The step size grows with hold time through stepForElapsed, and holdDirection gives
            // its sign. Example: current 10, direction -1, step 3 → 7; from 1 the same step clamps
            // to 0.
            val target = (current + holdDirection.value * stepForElapsed(prof, System.currentTimeMillis() - holdStartMs)).coerceIn(0, streams.lastIndex)
            // At either end of the list the clamped target equals current, which stops the loop.
            if (target == current) break
            focusedItemIndex.value = target
            runCatching { streamListState.scrollToItem(target) }
            // Waits one frame so the row just scrolled into view is composed and its
            // FocusRequester attached before focus is requested.
            withFrameNanos { }
            runCatching { itemFocusRequesters.getOrNull(target)?.requestFocus() }
            delay(prof.tickIntervalMs)
        }
        // Reset once the loop ends by release or at a list end, so the next press starts from an
        // idle state.
        holdLoopRunning.value = false
        holdScrollJob.value = null
        holdDirection.value = 0
    }
}
