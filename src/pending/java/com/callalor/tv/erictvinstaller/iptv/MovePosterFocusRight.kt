/*
 * Right-move handler for the poster at index. It records index as last focused, then calls
 * movePosterFocus with a step of +1 and returns that call's Boolean.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class MovePosterFocusRight(private val index: Int, private val lastFocusedIndex: MutableState<Int>, private val itemFocusRequesters: List<FocusRequester>, private val scope: CoroutineScope, private val rowState: LazyListState) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // movePosterFocus receives the same lastFocusedIndex state, which already holds this index
        // when the call starts.
        lastFocusedIndex.value = index; return movePosterFocus(itemFocusRequesters, scope, lastFocusedIndex, rowState, 1)
    }
}
