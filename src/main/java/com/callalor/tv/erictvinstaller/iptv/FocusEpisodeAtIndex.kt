package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private suspend fun focusEpisodeAtIndex(
    episodeListState: LazyListState,
    index: Int,
    episodeFocusRequestNonce: MutableIntState,
) {
    val visible = episodeListState.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (!visible) {
        // An empty visible list counts as 1 row, so the offset still becomes 1.
        val step = episodeListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        // With 8 visible rows, 8/2=4 is capped to 3, so index 10 scrolls to 7. Index 1 scrolls to
        // 0.
        val startIndex = (index - (step / 2).coerceIn(1, 3)).coerceAtLeast(0)
        // Scroll so the target sits a few rows below the top, then give the list time to lay out before requesting focus.
        episodeListState.scrollToItem(startIndex)
        delay(60)
    }
    // The nonce changes on every call, even when the same index is focused twice.
    episodeFocusRequestNonce.intValue += 1
}
