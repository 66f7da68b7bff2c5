/*
 * Scrolls a lazy list to a starting row and then asks for focus there; an empty row list does
 * nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

suspend fun scrollToInitialItem(rows: List<GlobalTvGuideRowUi>, listState: LazyListState, initialIndex: Int, initialFocusRequester: FocusRequester) {
    if (rows.isEmpty()) return
    // The index is clamped to a valid row, e.g. 7 with 5 rows scrolls to item 4.
    val target = initialIndex.coerceIn(0, rows.lastIndex)
    listState.scrollToItem(target)
    // Any exception from requesting focus is discarded, so the scroll still stands.
    runCatching {
        initialFocusRequester.requestFocus()
    }
}
