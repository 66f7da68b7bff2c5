/*
 * A focus-change callback that, when its fixed-index item gains focus, launches a coroutine in the
 * given scope to scroll that item into view.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollOnFocus(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus does nothing.
        if (focusState.isFocused) {
            scope.launch { scrollItemIntoView(listState, index) }
        }
    }
}
