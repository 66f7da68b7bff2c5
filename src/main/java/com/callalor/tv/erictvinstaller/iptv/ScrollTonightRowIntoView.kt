/*
 * Scrolls the rows list to the top when row 0 is focused, and otherwise to the given entry's list
 * position.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun scrollTonightRowIntoView(
    rowsListState: LazyListState,
    entryListIndex: Int,
    focusedRowIndex: MutableIntState,
) {
    val focusedRow = focusedRowIndex.intValue
    // Example: with row 3 focused and entryListIndex 5, the list scrolls to item 5. With row 0
    // focused, entryListIndex is ignored.
    if (focusedRow == 0) {
        rowsListState.scrollToItem(0)
    } else {
        rowsListState.scrollToItem(entryListIndex)
    }
}
