/*
 * Consumes a pending sort request by resetting the flat poster grid to its first entry. It records
 * the nonce as consumed, zeroes the focus indexes, and points the focused, hero and backdrop
 * states at entry 0. It then queues the first-poster focus request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Focuses the first poster in flat mode when the pending nonce differs from the consumed one.
 */
internal fun sortFocusFirstPosterEffect(
    showGroups: Boolean,
    entries: List<PosterEntry>,
    gridRequestedFocusIndexRef: IntArray,
    gridPendingVerticalTargetIndexRef: IntArray,
    pendingSortFirstFocusNonce: MutableIntState,
    consumedSortFirstFocusNonce: MutableIntState,
    focusedEntryIndex: MutableIntState,
    focusedEntry: MutableState<PosterEntry?>,
    debouncedHeroEntry: MutableState<PosterEntry?>,
    backdropEntry: MutableState<PosterEntry?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    entryFocusRequester: FocusRequester,
) {
    // Nonces of 0 or less never trigger. Equal pending and consumed values mean the request was
    // already handled.
    if (pendingSortFirstFocusNonce.intValue > 0 && pendingSortFirstFocusNonce.intValue != consumedSortFirstFocusNonce.intValue) {
        // In group mode or with no entries, the nonce stays unconsumed, so a later call can still
        // act on it.
        if (!showGroups && entries.isNotEmpty()) {
            consumedSortFirstFocusNonce.intValue = pendingSortFirstFocusNonce.intValue
            focusedEntryIndex.intValue = 0
            gridRequestedFocusIndexRef[0] = 0
            gridPendingVerticalTargetIndexRef[0] = -1
            entries.firstOrNull()?.let {
                focusedEntry.value = it
                debouncedHeroEntry.value = it
                backdropEntry.value = it
            }
            queueFirstPosterFocusRequest(scope, gridState, entryFocusRequester)
        }
    }
}
