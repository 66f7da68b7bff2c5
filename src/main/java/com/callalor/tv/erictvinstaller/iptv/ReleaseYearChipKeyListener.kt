/*
 * Treats D-pad center, Enter and numpad Enter as a click, firing onClick on key up only after a
 * key down was recorded in the shared okDownInside flag; other keys and event types return false
 * so they pass on.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ReleaseYearChipKeyListener(
    private val onClick: () -> Unit,
    private val okDownInside: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter -> {
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // Consumes the press and records it so the matching release can click.
                        okDownInside.value = true
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A release while the flag is false is still consumed but does not click;
                        // the flag is cleared before onClick runs.
                        if (okDownInside.value) {
                            okDownInside.value = false
                            onClick()
                        }
                        true
                    }
                    else -> false
                }
            }
            else -> false
        }
    }
}
