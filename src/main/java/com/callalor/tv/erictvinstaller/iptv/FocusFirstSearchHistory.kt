/*
 * Scrolls the search history list back to its first item, waits 40 ms, then asks the first item to
 * take focus, discarding any exception either step throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.focusFirstSearchHistory(
    historyListState: LazyListState,
    firstHistoryFocus: FocusRequester,
) {
    runCatching { historyListState.scrollToItem(0) }
    delay(40)
    runCatching { firstHistoryFocus.requestFocus() }
}
