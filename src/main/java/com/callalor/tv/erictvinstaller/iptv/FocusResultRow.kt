/*
 * Scrolls the outer results list to rowIndex and that type's inner row to safeItemIndex, waits 40
 * ms, then focuses the requester at that position.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.focusResultRow(
    resultsListState: LazyListState,
    rowIndex: Int,
    resultRowListStates: Map<String, LazyListState>,
    type: String,
    safeItemIndex: Int,
    resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
) {
    runCatching { resultsListState.scrollToItem(rowIndex) }
    runCatching { resultRowListStates[type]?.scrollToItem(safeItemIndex) }
    delay(40)
    runCatching {
        // If the type or index has no requester, the null-safe chain ends and no focus request is
        // made.
        resultItemFocusRequesters[type]?.get(safeItemIndex)?.requestFocus()
    }
}
