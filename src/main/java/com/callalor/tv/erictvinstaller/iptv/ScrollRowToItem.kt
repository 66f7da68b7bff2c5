package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState

/**
 * Fait défiler la rangée jusqu'à l'élément d'index `index`.
 */
internal suspend fun scrollRowToItem(rowState: LazyListState, index: Int) {
    // Jumps without animation and suspends, so it needs a coroutine.
    rowState.scrollToItem(index)
}
