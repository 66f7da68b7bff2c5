/*
 * Clamps the selected index to count, then focuses the selected row, scrolling to it first when it
 * is not visible, or focuses closeFocus when count is not positive.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun scrollAndFocusSelected(
    items: List<HiddenMediaItem>?,
    count: Int,
    listState: LazyListState,
    selectedIndex: androidx.compose.runtime.MutableIntState,
    rowFocusRequester: FocusRequester,
    closeFocus: FocusRequester,
) {
    if (items == null) return
    if (count > 0) {
        // With count 3, an index of 5 becomes 2.
        selectedIndex.intValue = selectedIndex.intValue.coerceIn(0, count - 1)
    }
    delay(60)
    if (count <= 0) {
        // Focus request errors are caught and ignored here and below.
        runCatching { closeFocus.requestFocus() }
        return
    }
    val index = selectedIndex.intValue.coerceIn(0, count - 1)
    val isVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (isVisible) {
        runCatching { rowFocusRequester.requestFocus() }
        return
    }
    runCatching { listState.scrollToItem(index, 0) }
    delay(30)
    runCatching { rowFocusRequester.requestFocus() }
}
