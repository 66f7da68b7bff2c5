package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Moves the list's focus to row [index] (clamped to the list): the row becomes the focused one and is
 * scrolled into view. A move of the hold loop ([isHoldScroll]) leaves the real focus and the hover for
 * [focusSyncAfterHold] (the row is kept in [pendingHoldHoverStreamRef]); any other move takes the focus
 * and, with the single scroll motor (the rows do not take it themselves), hovers the row.
 */
internal suspend fun moveListFocusTo(
    streams: List<XtreamStream>,
    title: String,
    streamListState: LazyListState,
    selectedStreamId: Int?,
    useSingleScrollMotor: Boolean,
    boxScope: BoxScope,
    focusedItemIndex: MutableState<Int>,
    pendingFocusSyncAfterHold: MutableState<Boolean>,
    pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    deferredHoverJob: MutableState<Job?>,
    scope: CoroutineScope,
    latestOnHover: State<(XtreamStream) -> Unit>,
    lastKeyDownMs: MutableState<Long>,
    streamFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>,
    index: Int,
    isHoldScroll: Boolean,
) {
    if (streams.isEmpty()) return
    val target = index.coerceIn(0, streams.lastIndex)
    focusedItemIndex.value = target
    val visible = streamListState.layoutInfo.visibleItemsInfo
    // The row is kept one row away from the edges: above the first visible it goes to the top, past
    // the last but one the list moves down by the difference.
    if (visible.isNotEmpty()) {
        val first = visible.first().index
        val last = visible.last().index
        when {
            target <= first -> runCatching { streamListState.scrollToItem((target - 1).coerceAtLeast(0)) }
            target >= last - 1 -> runCatching { streamListState.scrollToItem((first + target - (last - 1)).coerceIn(0, streams.lastIndex)) }
        }
    } else {
        runCatching { streamListState.scrollToItem(target) }
    }
    logTvScrollMs("move_focus", title, streams, streamListState, target, selectedStreamId, scrollTargetIdx = target, force = false)
    val stream = streams[target]
    if (isHoldScroll) {
        pendingHoldHoverStreamRef.set(stream)
        pendingFocusSyncAfterHold.value = true
        return
    }
    withFrameNanos { }
    runCatching {
        if (useSingleScrollMotor) streamFocusRequester.requestFocus()
        else itemFocusRequesters.getOrNull(target)?.requestFocus()
    }
    if (useSingleScrollMotor) {
        dispatchStreamHover(useSingleScrollMotor, scope, latestOnHover, deferredHoverJob, lastKeyDownMs, streamListState, stream)
    }
}

/** Hovers [stream] once the keys and the list have settled (the previous pending hover is dropped). */
internal fun dispatchStreamHover(
    useSingleScrollMotor: Boolean,
    scope: CoroutineScope,
    latestOnHover: State<(XtreamStream) -> Unit>,
    deferredHoverJob: MutableState<Job?>,
    lastKeyDownMs: MutableState<Long>,
    streamListState: LazyListState,
    stream: XtreamStream,
) {
    deferredHoverJob.value?.cancel()
    deferredHoverJob.value = scope.launch { dispatchStreamHover(lastKeyDownMs, streamListState, stream, latestOnHover) }
}

/** Step of the hold loop after [elapsedMs] of holding: the step of the last curve point reached, 1 before any. */
internal fun stepForElapsed(profile: HoldScrollProfile, elapsedMs: Long): Int =
    profile.accelCurve.lastOrNull { elapsedMs >= it.first }?.second ?: 1

/** Journal du défilement de la liste TV (tag « TvScroll ») : écrit quand le tag est actif, ou toujours avec [force]. */
internal fun logTvScrollMs(
    event: String,
    title: String,
    streams: List<XtreamStream>,
    streamListState: LazyListState,
    focusedItemIndex: Int,
    selectedStreamId: Int?,
    direction: Int = 0,
    key: String? = null,
    eventType: String? = null,
    repeatCount: Int = 0,
    scrollTargetIdx: Int = -1,
    force: Boolean = false,
) {
    if (!force && !Log.isLoggable("TvScroll", Log.DEBUG)) return
    Log.d(
        "TvScroll",
        "$event list=$title n=${streams.size} first=${streamListState.firstVisibleItemIndex} focus=$focusedItemIndex " +
            "selected=$selectedStreamId dir=$direction key=$key type=$eventType repeat=$repeatCount target=$scrollTargetIdx"
    )
}
