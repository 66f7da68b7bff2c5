/*
 * Focuses one stream when the list is first shown. It passes the same focus, hover and scroll
 * state as the hold loop to moveListFocusTo, but sets isHoldScroll to false so the move counts as
 * a single step.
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

/**
 * targetIdx goes straight to moveListFocusTo as the index. This function does no range check
 * itself, so the caller picks a valid position.
 */
internal suspend fun focusStreamAtStart(
    targetIdx: Int,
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
) {
    // Named arguments keep the long shared parameter list aligned with moveListFocusTo's parameter
    // names.
    moveListFocusTo(
        streams = streams,
        title = title,
        streamListState = streamListState,
        selectedStreamId = selectedStreamId,
        useSingleScrollMotor = useSingleScrollMotor,
        boxScope = boxScope,
        focusedItemIndex = focusedItemIndex,
        pendingFocusSyncAfterHold = pendingFocusSyncAfterHold,
        pendingHoldHoverStreamRef = pendingHoldHoverStreamRef,
        deferredHoverJob = deferredHoverJob,
        scope = scope,
        latestOnHover = latestOnHover,
        lastKeyDownMs = lastKeyDownMs,
        streamFocusRequester = streamFocusRequester,
        itemFocusRequesters = itemFocusRequesters,
        index = targetIdx,
        isHoldScroll = false,
    )
}
