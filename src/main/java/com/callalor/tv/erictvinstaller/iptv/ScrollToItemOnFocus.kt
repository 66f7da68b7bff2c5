/*
 * Focus callback that scrolls one fixed index into view each time a focused state arrives.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToItemOnFocus(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Launched because scrolling suspends and this callback is not a coroutine.
        if (state.isFocused) scope.launch { scrollToItemInView(listState, index) }
    }
}
