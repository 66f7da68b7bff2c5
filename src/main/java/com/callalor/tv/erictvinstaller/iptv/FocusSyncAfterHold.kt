/*
 * Restores keyboard focus to the focused stream row after a hold movement, and scrolls the stream
 * list when needed. There are three paths. A pending post-hold sync scrolls only if the row is off
 * screen, replays any deferred hover, and clears the flag. An empty layout gets a focus request
 * only. Otherwise the row is centred when it sits within two rows of either visible edge. Focus
 * goes to the list-wide requester when useSingleScrollMotor is set, or else to the row's own
 * requester.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Resynchronise la liste / le focus après un mouvement “Hold”.
 */
internal suspend fun focusSyncAfterHold(
    showCategories: Boolean,
    useSingleScrollMotor: Boolean,
    streamListState: LazyListState,
    title: String,
    streams: List<XtreamStream>,
    selectedStreamId: Int?,
    pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    focusedItemIndex: MutableState<Int>,
    holdLoopRunning: MutableState<Boolean>,
    pendingFocusSyncAfterHold: MutableState<Boolean>,
    streamFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>,
    scope: CoroutineScope,
    latestOnHover: State<(XtreamStream) -> Unit>,
    deferredHoverJob: MutableState<Job?>,
    lastKeyDownMs: MutableState<Long>
) {
    if (showCategories) return
    if (focusedItemIndex.value < 0) return
    // Nothing happens while the hold loop is still running, so callers must invoke this again once
    // holdLoopRunning turns false.
    if (holdLoopRunning.value) return
    // With a single scroll motor, only the pending post-hold sync is handled; ordinary focus
    // changes skip this function entirely.
    if (useSingleScrollMotor && !pendingFocusSyncAfterHold.value) return

    // The layout is captured before any scroll, so visible describes the list as it was when the
    // call began.
    val layoutInfo = streamListState.layoutInfo
    val visible = layoutInfo.visibleItemsInfo

    if (pendingFocusSyncAfterHold.value) {
        // La liste a pu défiler pendant le hold : on ramène l'item focus dans la fenêtre visible
        // avant de redemander le focus.
        logTvScrollMs(
            "pending_hold_sync_before",
            title,
            streams,
            streamListState,
            focusedItemIndex.value,
            selectedStreamId,
            scrollTargetIdx = focusedItemIndex.value,
            force = true
        )
        if (visible.none { it.index == focusedItemIndex.value }) {
            // An offset of 0 places the focused row at the top edge of the viewport.
            streamListState.scrollToItem(focusedItemIndex.value, 0)
        }
        // Any exception from requestFocus is discarded. getOrNull yields null for an index past
        // the requester array, so no request is made in that case.
        runCatching {
            if (useSingleScrollMotor) streamFocusRequester.requestFocus()
            else itemFocusRequesters.getOrNull(focusedItemIndex.value)?.requestFocus()
        }
        // Relancer le hover mis en attente pendant l’appui.
        pendingHoldHoverStreamRef.getAndSet(null)?.let { pending ->
            dispatchStreamHover(
                useSingleScrollMotor,
                scope,
                latestOnHover,
                deferredHoverJob,
                lastKeyDownMs,
                streamListState,
                pending
            )
        }
        // The flag is cleared only after focus and hover replay, so the next call takes the normal
        // path.
        pendingFocusSyncAfterHold.value = false
        logTvScrollMs(
            "pending_hold_sync_after",
            title,
            streams,
            streamListState,
            focusedItemIndex.value,
            selectedStreamId,
            scrollTargetIdx = focusedItemIndex.value,
            force = true
        )
        return
    }

    // This guard is needed because first() and last() below would throw on an empty list.
    if (visible.isEmpty()) {
        runCatching {
            if (useSingleScrollMotor) streamFocusRequester.requestFocus()
            else itemFocusRequesters.getOrNull(focusedItemIndex.value)?.requestFocus()
        }
        return
    }

    val firstVisible = visible.first().index
    val lastVisible = visible.last().index
    // This keeps a two-row margin. With rows 10..20 visible, focus 11 (below 12) or 19 (above 18)
    // needs a scroll, while 15 does not.
    val needsScroll = focusedItemIndex.value < firstVisible + 2 || focusedItemIndex.value > lastVisible - 2
    if (!needsScroll) {
        runCatching {
            if (useSingleScrollMotor) streamFocusRequester.requestFocus()
            else itemFocusRequesters.getOrNull(focusedItemIndex.value)?.requestFocus()
        }
        return
    }

    logTvScrollMs(
        "focus_effect_needs_scroll_before",
        title,
        streams,
        streamListState,
        focusedItemIndex.value,
        selectedStreamId,
        scrollTargetIdx = focusedItemIndex.value
    )
    // On centre l’item focus dans le viewport.
    val itemSizePx = visible.first().size
    val viewportPx = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // The first visible row's size stands for every row. Example: viewport 1000 px and item 200 px
    // give -400, so the row starts 400 px down and sits centred.
    val offsetToCenter = if (viewportPx > itemSizePx) -((viewportPx - itemSizePx) / 2) else 0
    streamListState.scrollToItem(focusedItemIndex.value, offsetToCenter)
    logTvScrollMs(
        "focus_effect_needs_scroll_after",
        title,
        streams,
        streamListState,
        focusedItemIndex.value,
        selectedStreamId,
        scrollTargetIdx = focusedItemIndex.value
    )
    runCatching {
        if (useSingleScrollMotor) streamFocusRequester.requestFocus()
        else itemFocusRequesters.getOrNull(focusedItemIndex.value)?.requestFocus()
    }
}
