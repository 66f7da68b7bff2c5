/*
 * Callable that brings a section, and an item within it, into view. It animates the column when
 * the section is outside the visible range, then jumps the row when the item is not inside its
 * visible range. Each scroll runs in its own coroutine, and any failure is dropped.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToVisibleItems(
    private val columnState: LazyListState,
    private val sectionIndex: Int,
    private val scope: CoroutineScope,
    private val rowState: LazyListState,
    private val itemIndex: Int
) : () -> Unit {
    override fun invoke() {
        val layoutInfo = columnState.layoutInfo
        val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // Si la section est hors écran, on anime le scroll vertical
        if (sectionIndex < firstVisible || sectionIndex > lastVisible) {
            scope.launch {
                try {
                    columnState.animateScrollToItem(sectionIndex)
                } catch (e: Exception) { }
            }
        }
        // Vérifier si l'item est dans la zone visible de la LazyRow
        val rowLayout = rowState.layoutInfo
        val firstItemVisible = rowLayout.visibleItemsInfo.firstOrNull()?.index ?: 0
        val lastItemVisible = rowLayout.visibleItemsInfo.lastOrNull()?.index ?: 0
        // Only items before the last two visible ones count as visible. With visible indices 3..8,
        // item 7 fails 7 < 7 and scrolls. An empty row gives bounds 0 and always scrolls.
        val itemIsVisible = itemIndex >= firstItemVisible && itemIndex < (lastItemVisible - 1)
        if (!itemIsVisible) {
            scope.launch {
                try {
                    rowState.scrollToItem(itemIndex)
                } catch (e: Exception) { }
            }
        }
    }
}
