package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State

/** Requests the next catalog page when the visible grid approaches the loaded boundary. */
internal fun loadMoreThresholdEffect(firstVisibleIndex: Int, entryCountForLoadMore: State<Int>, loadMoreCallback: State<(() -> Unit)?>) {
    val itemCount = entryCountForLoadMore.value
    if (itemCount <= 0) return
    // This fires when the first visible index is 8 or fewer from the end: 50 items gives 42.
    val loadMoreFromIndex = (itemCount - 8).coerceAtLeast(0)
    if (firstVisibleIndex < loadMoreFromIndex) return
    loadMoreCallback.value?.invoke()
}
