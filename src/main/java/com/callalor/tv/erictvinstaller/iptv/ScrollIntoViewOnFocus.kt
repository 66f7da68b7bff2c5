package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fait défiler la rangée jusqu'à l'élément [index] quand il prend le focus et n'est pas entièrement visible. */
internal fun Modifier.scrollIntoViewOnFocus(rowState: LazyListState, index: Int, scope: CoroutineScope): Modifier =
    onFocusChanged { focus ->
        if (!focus.isFocused) return@onFocusChanged
        val info = rowState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        val fullyVisible = item != null && item.offset >= info.viewportStartOffset &&
            item.offset + item.size <= info.viewportEndOffset
        if (!fullyVisible) scope.launch { rowState.animateScrollToItem(index) }
    }
