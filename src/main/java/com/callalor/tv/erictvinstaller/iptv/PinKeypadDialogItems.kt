/*
 * Renders one cell of the PIN keypad grid. A press on a digit, delete or clear key updates the
 * shared value and error states, then focus returns to the same key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun LazyGridItemScope.PinKeypadItem(
    index: Int,
    items: List<PinKey>,
    keyFocusRequesters: List<FocusRequester>,
    expectedHash: String,
    onSuccess: (String) -> Unit,
    value: MutableState<String>,
    error: MutableState<String>
) {
    val key = items[index]
    // The click lambda is rebuilt only when one of the listed inputs changes.
    val onClick = remember(key, expectedHash, onSuccess, this, keyFocusRequesters, index) {
        {
            when (key) {
                is PinKey.Digit -> pushDigit(value, error, expectedHash, onSuccess, key.value)
                PinKey.Delete -> del(value, error)
                PinKey.Clear -> clear(value, error)
            }
            // Keep focus on the pressed key after the state update
            runCatching { keyFocusRequesters.getOrNull(index)?.requestFocus() }
        }
    }

    PinKeyButton(
        key = key,
        modifier = Modifier.focusRequester(keyFocusRequesters[index]),
        onClick = onClick
    )
}
