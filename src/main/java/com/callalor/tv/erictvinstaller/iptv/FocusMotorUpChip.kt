/*
 * Brings the first list item into view, then retries moving focus to the motor chip for as long as
 * the motor flag stays set.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusMotorUpChip(
    rowsListState: LazyListState,
    motorFocused: MutableState<Boolean>,
    requester: FocusRequester
) {
    rowsListState.scrollToItem(0)
    // Up to three focus attempts, 50 ms apart.
    repeat(3) {
        delay(50)
        if (!motorFocused.value) return
        // If requestFocus throws, the attempt counts as failed and the next one runs; a successful
        // request ends the loop early.
        if (runCatching { requester.requestFocus() }.isSuccess) return
    }
}
