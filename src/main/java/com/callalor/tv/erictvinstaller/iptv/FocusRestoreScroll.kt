/*
 * Restores focus to the stream whose id is focusRestoreStreamId, after a chain of guards that
 * return early. It finds the row through streamIndexById and, if the row is not on screen, scrolls
 * the LazyListState so the row sits roughly centred. It stores that index in focusedItemIndex and,
 * when the menu does not take focus, also requests focus on the list or the row. It must run in a
 * coroutine, because scrollToItem and delay suspend.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Restauration du focus sur le stream focusRestoreStreamId. La liste
 * LazyListState est pré-positionnée via l'index du stream résolu par streamId.
 */
internal suspend fun focusRestoreScroll(
    showCategories: Boolean,
    channelJumpPadVisible: MutableState<Boolean>,
    focusRestoreToken: Int,
    focusRestoreStreamId: Int?,
    suppressFocusRestore: Boolean,
    streams: List<XtreamStream>,
    streamIndexById: HashMap<Int, Int>,
    streamListState: androidx.compose.foundation.lazy.LazyListState,
    onScrollIndexChange: ((Int) -> Unit)?,
    focusedItemIndex: MutableState<Int>,
    menuTakesFocus: Boolean,
    useSingleScrollMotor: Boolean,
    streamListFocusRequester: FocusRequester,
    itemFocusRequesters: Array<FocusRequester>,
) {
    // Ne pas voler le focus aux catégories ni au jump pad
    if (showCategories || channelJumpPadVisible.value) return
    // A token of zero or less means no restore is pending, and an empty list has nothing to focus.
    if (focusRestoreToken <= 0 || streams.isEmpty()) return
    val targetId = focusRestoreStreamId ?: return
    if (suppressFocusRestore) return
    // A missing id or a negative stored index ends the restore; the index is not checked against
    // streams.size.
    val indexInStreams = (streamIndexById[targetId] ?: -1).takeIf { it >= 0 } ?: return
    if (!menuTakesFocus) {
        // Layout may still be settling after a scroll, so each of the five attempts checks
        // visibility again. The delays are 70, 95, 120, 145 and 170 ms, about 600 ms in all.
        repeat(5) { attempt ->
            val itemVisible = streamListState.layoutInfo.visibleItemsInfo.any { it.index == indexInStreams }
            if (!itemVisible) {
                val vi = streamListState.layoutInfo
                val firstVi = vi.visibleItemsInfo.firstOrNull()
                val viewportH = vi.viewportEndOffset - vi.viewportStartOffset
                // The height of the first visible row stands in for the target row's height. With
                // a 1000 px viewport and a 120 px row, the offset is -(880 / 2) = -440, so the
                // target lands about 440 px below the top. An offset of 0 puts the row at the top,
                // which happens when nothing is laid out or the row is taller than the viewport.
                val offset = if (firstVi != null && viewportH > firstVi.size) -((viewportH - firstVi.size) / 2) else 0
                streamListState.scrollToItem(indexInStreams, scrollOffset = offset)
            }
            focusedItemIndex.value = indexInStreams
            delay(70L + attempt * 25L)
            // Exceptions thrown by requestFocus are swallowed. The per-item requester is skipped
            // when the index lies beyond the array.
            runCatching {
                if (useSingleScrollMotor) streamListFocusRequester.requestFocus()
                else itemFocusRequesters.getOrNull(indexInStreams)?.requestFocus()
            }
        }
        // The index is reported once, after all the attempts.
        onScrollIndexChange?.invoke(indexInStreams)
        return
    }
    val itemVisible = streamListState.layoutInfo.visibleItemsInfo.any { it.index == indexInStreams }
    if (!itemVisible) {
        val vi = streamListState.layoutInfo
        val firstVi = vi.visibleItemsInfo.firstOrNull()
        val viewportH = vi.viewportEndOffset - vi.viewportStartOffset
        val offset = if (firstVi != null && viewportH > firstVi.size) -((viewportH - firstVi.size) / 2) else 0
        streamListState.scrollToItem(indexInStreams, scrollOffset = offset)
    }
    // Pas de requestFocus() quand le menu prend le focus
    focusedItemIndex.value = indexInStreams
    onScrollIndexChange?.invoke(indexInStreams)
}
