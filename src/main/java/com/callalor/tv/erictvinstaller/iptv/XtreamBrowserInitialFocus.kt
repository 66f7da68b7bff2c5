/*
 * Puts the stream browser's focus on a starting item and then clears its key-hold and long-press
 * state. The starting index is clamped into the list and stored as the focused item. Focus is
 * requested only when no category list, jump pad or menu takes it. It goes to the shared requester
 * or to the item's own requester. Running jobs are then cancelled and all timing, counter and flag
 * fields are zeroed, so the next key press starts fresh.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicReference

internal suspend fun restoreXtreamBrowserFocus(
    streams: List<XtreamStream>,
    initialStreamIndex: Int,
    showCategories: Boolean,
    menuTakesFocus: Boolean,
    pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    lastKeyDownMs: MutableState<Long>,
    focusedItemIndex: MutableState<Int>,
    channelJumpPadVisible: MutableState<Boolean>,
    useSingleScrollMotor: Boolean,
    streamFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>,
    holdScrollJob: MutableState<Job?>,
    streamLongPressJob: MutableState<Job?>,
    streamOkDownAt: MutableState<Long?>,
    streamLongPressTriggered: MutableState<Boolean>,
    streamSuppressClickAfterLongPress: MutableState<Boolean>,
    holdDirection: MutableState<Int>,
    holdLoopRunning: MutableState<Boolean>,
    pendingFocusSyncAfterHold: MutableState<Boolean>,
    lastImmediateMoveAtMs: MutableState<Long>,
    lastPhysicalKeyUpAtMs: MutableState<Long>,
    holdCandidateDirection: MutableState<Int>,
    holdCandidateFirstDownMs: MutableState<Long>,
    holdCandidateDownCount: MutableState<Int>,
    holdSawNativeRepeat: MutableState<Boolean>
) {
    // An empty list stores -1, meaning no item is focused.
    if (streams.isEmpty()) {
        focusedItemIndex.value = -1
    } else {
        // With 5 streams, an index of 12 becomes 4 and -3 becomes 0.
        val initial = initialStreamIndex.coerceIn(0, streams.lastIndex)
        focusedItemIndex.value = initial
        if (!showCategories && !channelJumpPadVisible.value && !menuTakesFocus) {
            delay(60)
            // A failed focus request is swallowed, so the reset below still runs. An index beyond
            // the requester array makes no request.
            runCatching {
                if (useSingleScrollMotor) streamFocusRequester.requestFocus()
                else itemFocusRequesters.getOrNull(initial)?.requestFocus()
            }
        }
    }
    // The reset runs on both branches, and only after any focus request has been made.
    holdScrollJob.value?.cancel()
    holdScrollJob.value = null
    streamLongPressJob.value?.cancel()
    streamLongPressJob.value = null
    streamOkDownAt.value = null
    streamLongPressTriggered.value = false
    streamSuppressClickAfterLongPress.value = false
    holdDirection.value = 0
    holdLoopRunning.value = false
    pendingFocusSyncAfterHold.value = false
    pendingHoldHoverStreamRef.set(null)
    lastImmediateMoveAtMs.value = 0L
    lastPhysicalKeyUpAtMs.value = 0L
    holdCandidateDirection.value = 0
    holdCandidateFirstDownMs.value = 0L
    holdCandidateDownCount.value = 0
    holdSawNativeRepeat.value = false
    lastKeyDownMs.value = 0L
}
