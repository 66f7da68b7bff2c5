package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState

/**
 * Fait defiler la liste des chaines jusqu'a l'index initial, ramene a 0 s'il est negatif.
 */
internal suspend fun scrollToInitialStream(
    streamListState: LazyListState,
    initialStreamIndex: Int
) {
    // A negative index such as -1 becomes 0, which scrolls to the first item.
    streamListState.scrollToItem(initialStreamIndex.coerceAtLeast(0))
}
