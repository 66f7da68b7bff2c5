/*
 * Brings a lazy-list item into view: invisible items are jumped to, clipped ones nudged by their
 * overhang.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItemInView(listState: LazyListState, index: Int) {
    val layout = listState.layoutInfo
    val viewportStart = layout.viewportStartOffset
    val viewportEnd = layout.viewportEndOffset

    val itemInfo = layout.visibleItemsInfo.firstOrNull { it.index == index }
    if (itemInfo == null) {
        // Not visible: jump to it.
        listState.scrollToItem(index)
        return
    }

    val itemStart = itemInfo.offset
    val itemEnd = itemInfo.offset + itemInfo.size

    // E.g. viewport 0–1000, offset 900, size 200: itemEnd 1100, so scrollBy(100). Bottom is tested
    // first, so items taller than the viewport align to the bottom.
    if (itemEnd > viewportEnd) {
        val delta = (itemEnd - viewportEnd).toFloat()
        listState.scrollBy(delta)
    } else if (itemStart < viewportStart) {
        val delta = (itemStart - viewportStart).toFloat()
        listState.scrollBy(delta)
    }
}
