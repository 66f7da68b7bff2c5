/*
 * Scrolls a category row into view and focuses it, but only for the selected row and only after
 * focusRevision has gone above zero.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun categoryRowScrollIntoView(
    selectedRow: Boolean, focusRevision: MutableIntState,
    listState: LazyListState, index: Int, rowFocusRequester: FocusRequester,
) {
    // A zero revision means no focus move has been requested, so rows leave focus alone on first
    // composition.
    if (focusRevision.intValue > 0 && selectedRow) {
        // Scroll and focus are wrapped separately, so a failed scroll still lets the focus request
        // run.
        runCatching { listState.animateScrollToItem(index) }
        runCatching { rowFocusRequester.requestFocus() }
    }
}
