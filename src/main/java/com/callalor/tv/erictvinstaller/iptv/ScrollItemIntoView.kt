/*
 * Scrolls a lazy list by the smallest amount that brings one item fully into view, or jumps to it
 * when it isn't currently laid out.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * Keeps [index] inside the visible viewport of [listState] (used when focus changes).
 */
suspend fun scrollItemIntoView(
    listState: LazyListState,
    index: Int,
) {
    val layout = listState.layoutInfo
    val item = layout.visibleItemsInfo.find { it.index == index }
    when {
        item == null -> listState.scrollToItem(index, 0)

        // For example, an item at offset 900 with size 200 and a viewport end of 1000 scrolls the
        // list forward by 100.
        item.offset + item.size > layout.viewportEndOffset ->
            listState.scrollBy((item.offset + item.size - layout.viewportEndOffset).toFloat())

        item.offset < layout.viewportStartOffset ->
            listState.scrollBy((item.offset - layout.viewportStartOffset).toFloat())

        else -> Unit
    }
}
