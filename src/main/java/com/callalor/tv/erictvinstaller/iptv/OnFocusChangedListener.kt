/*
 * Scrolls a lazy list to one fixed item each time the composable it is attached to gains focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Garde la carte d'abonnement focalisée visible dans la liste. */
internal class OnFocusChangedListener(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            // Launched in the given scope because the animated scroll suspends; a loss of focus
            // starts nothing.
            scope.launch { listState.animateScrollToItem(index) }
        }
    }
}
