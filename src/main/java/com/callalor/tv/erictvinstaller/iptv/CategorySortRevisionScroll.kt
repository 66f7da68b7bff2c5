/*
 * After a focus revision, waits 20 ms, animates the list to the clamped selected group and focuses
 * its row.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun categorySortRevisionScroll(
    groups: List<XtreamCategory>, focusRevision: MutableIntState,
    listState: LazyListState, selectedIndex: MutableState<Int>,
    rowFocusRequester: FocusRequester,
) {
    // The empty check keeps coerceIn(0, lastIndex) from throwing when lastIndex is -1.
    if (focusRevision.intValue > 0 && groups.isNotEmpty()) {
        delay(20)
        // A stale index past the end, e.g. 9 with 4 groups, scrolls to item 3.
        runCatching { listState.animateScrollToItem(selectedIndex.value.coerceIn(0, groups.lastIndex)) }
        runCatching { rowFocusRequester.requestFocus() }
    }
}
