/*
 * Focus-gained handler for one poster. It records the poster's index as last focused, notifies the
 * row, and reports the poster type and preview with true to the focus-change callback. It then
 * reads the row's visible items and, when the poster sits near either edge, launches a short
 * delayed scroll in the given scope. The scroll leaves the poster two slots in from the left.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PosterFocusGained(private val index: Int, private val onRowFocused: () -> Unit, private val onPosterFocusChange: (StartupPosterClick, Boolean) -> Unit, private val posterType: StartupPosterType, private val preview: StartupPosterPreview, private val rowState: LazyListState, private val scope: CoroutineScope, private val lastFocusedIndex: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        lastFocusedIndex.value = index
                                                        onRowFocused()
                                                        onPosterFocusChange(StartupPosterClick(posterType, preview), true)
                                                        val visibleItemsInfo = rowState.layoutInfo.visibleItemsInfo
                                                        // With no visible items, first and last both fall
                                                        // back to 0, so index >= -1 always holds and a
                                                        // scroll is always scheduled.
                                                        val first = visibleItemsInfo.firstOrNull()?.index ?: 0
                                                        val last = visibleItemsInfo.lastOrNull()?.index ?: 0
                                                        // Scroll only when the focused poster is at or next to an edge of the visible items
                                                        if (index <= first + 1 || index >= last - 1) {
                                                            // The scroll target is two items before the poster,
                                                            // clamped at the start. For example, with visible
                                                            // indices 3..8 and index 7, 7 >= 7 triggers a scroll
                                                            // to item 5; index 1 scrolls to 0.
                                                            val target = (index - 2).coerceAtLeast(0)
                                                            scope.launch {
                                                                // The scroll runs in a launched coroutine after a 16
                                                                // ms wait, so invoke returns before any scrolling
                                                                // happens.
                                                                delay(16)
                                                                rowState.scrollToItem(target)
                                                            }
                                                        }
    }
}
