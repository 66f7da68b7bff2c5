/*
 * Scrolls to the first list item, then retries focusing the motor chip only while the motor flag
 * is set and row 0 is still the focused row.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusMotorUpChipWhenRowZero(
    rowsListState: LazyListState,
    motorFocused: MutableState<Boolean>,
    focusedRowIndex: MutableIntState,
    requester: FocusRequester,
) {
    rowsListState.scrollToItem(0)
    // Up to three focus attempts, 50 ms apart, while the first row stays focused.
    repeat(3) {
        delay(50)
        // Either value can change during the wait. For example, if the user moves to row 2, the
        // remaining attempts are abandoned.
        if (!motorFocused.value || focusedRowIndex.intValue != 0) return
        // If the request throws, that counts as a miss; success stops retrying.
        if (runCatching { requester.requestFocus() }.isSuccess) return
    }
}
