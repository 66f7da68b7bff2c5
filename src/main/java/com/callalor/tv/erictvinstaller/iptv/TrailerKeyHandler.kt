/*
 * Handles D-pad presses on a trailer item, and its result tells Compose whether the event was
 * consumed. Up and Down first go to their callbacks, then fall back to focus requesters. Left and
 * Right are consumed only at the row's edges.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class TrailerKeyHandler(
    private val onUpPressed: (() -> Boolean)?,
    private val upFocusRequester: FocusRequester?,
    private val columnScope: ColumnScope,
    private val onDownPressed: (() -> Boolean)?,
    private val downFocusRequester: FocusRequester?,
    private val isFirst: Boolean,
    private val isLast: Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types pass through, so each press is handled once.
        if (keyEvent.type != KeyEventType.KeyDown) {
            return false
        }
        return when {
            keyEvent.key == Key.DirectionUp -> {
                // A callback's Boolean result decides alone; the requester is tried only when no
                // callback is set, and the press counts as handled if that requester exists.
                onUpPressed?.invoke() ?: run {
                    upFocusRequester?.runCatching { requestFocus() }
                    upFocusRequester != null
                }
            }
            keyEvent.key == Key.DirectionDown -> {
                onDownPressed?.invoke() ?: run {
                    downFocusRequester?.runCatching { requestFocus() }
                    downFocusRequester != null
                }
            }
            // Consuming Left on the first item and Right on the last keeps focus from moving past
            // the row's ends.
            keyEvent.key == Key.DirectionLeft -> isFirst
            keyEvent.key == Key.DirectionRight -> isLast
            else -> false
        }
    }

}
