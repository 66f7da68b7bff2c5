/*
 * Chooses the last index of filteredStreams as the target and hands everything else to
 * moveListFocusTo. Every state holder, requester and the scope are forwarded unchanged, so what
 * gets scrolled, hovered or focused depends wholly on that function.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * Déplace le focus de la liste des streams sur le dernier item
 * via moveListFocusTo(...).
 */
internal suspend fun initialListFocus(
    filteredStreams: List<XtreamStream>,
    title: String,
    streamListState: androidx.compose.foundation.lazy.LazyListState,
    selectedStreamId: Int?,
    useSingleScrollMotor: Boolean,
    boxScope: androidx.compose.foundation.layout.BoxScope,
    focusedItemIndex: MutableState<Int>,
    pendingFocusSyncAfterHold: MutableState<Boolean>,
    pendingHoldHoverStreamRef: AtomicReference<XtreamStream?>,
    deferredHoverJob: MutableState<Job?>,
    scope: CoroutineScope,
    latestOnStreamHoverRef: State<(XtreamStream?) -> Unit>,
    lastListKeyDownMsForRepeat: MutableState<Long>,
    streamListFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>
) {
    // For 12 streams this gives 11. For an empty list it gives -1, and nothing here guards against
    // that, so that case is left to moveListFocusTo.
    val topIndex = filteredStreams.size - 1
    // Each argument comes by name from the matching parameter of this function, and isInitialFocus
    // is the only fixed value. A parameter added to moveListFocusTo therefore has to be threaded
    // through here as well.
    moveListFocusTo(
        targetIndex = topIndex,
        filteredStreams = filteredStreams,
        selectedStreamId = selectedStreamId,
        title = title,
        streamListState = streamListState,
        useSingleScrollMotor = useSingleScrollMotor,
        boxScope = boxScope,
        streamListFocusRequester = streamListFocusRequester,
        itemFocusRequesters = itemFocusRequesters,
        focusedItemIndex = focusedItemIndex,
        pendingFocusSyncAfterHold = pendingFocusSyncAfterHold,
        pendingHoldHoverStreamRef = pendingHoldHoverStreamRef,
        deferredHoverJob = deferredHoverJob,
        scope = scope,
        latestOnStreamHoverRef = latestOnStreamHoverRef,
        lastListKeyDownMsForRepeat = lastListKeyDownMsForRepeat,
        isInitialFocus = false
    )
}
