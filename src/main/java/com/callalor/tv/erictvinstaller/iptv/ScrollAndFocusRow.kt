/*
 * Scrolls the lazy list to a row and then focuses it, but only for the selected row and once the
 * focus revision is above zero.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

private suspend fun scrollAndFocusRow(
    selectedRow: Boolean,
    focusRevision: MutableIntState,
    listState: LazyListState,
    index: Int,
    rowFocusRequester: FocusRequester
) {
    if (focusRevision.intValue <= 0 || !selectedRow) return
    // Each step's failure is caught separately, so focus is still requested even if the scroll
    // throws.
    runCatching { listState.animateScrollToItem(index = index) }
    runCatching { rowFocusRequester.requestFocus() }
}
