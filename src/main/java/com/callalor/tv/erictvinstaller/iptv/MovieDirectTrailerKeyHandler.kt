/*
 * Handles D-pad key-down events for a movie trailer card. Up and down presses go to a callback if
 * one is given, otherwise to a focus requester. Left and right presses are consumed without
 * action. A true return marks the event as handled.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * A callback takes precedence over the focus requester for the same direction, and whatever the
 * callback returns decides whether the event is consumed.
 */
private class MovieDirectTrailerKeyHandler(
    private val onUp: (() -> Boolean)?,
    private val upFocusRequester: FocusRequester?,
    private val thisColumn: ColumnScope,
    private val onDown: (() -> Boolean)?,
    private val downFocusRequester: FocusRequester?
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so the matching key-up and repeated non-direction keys pass
        // through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                when {
                    onUp != null -> onUp.invoke()
                    upFocusRequester != null -> {
                        // A failed focus request is ignored, but the press still counts as
                        // consumed so it doesn't reach other handlers.
                        runCatching { upFocusRequester?.requestFocus() }
                        true
                    }
                    else -> false
                }
            }
            Key.DirectionDown -> {
                when {
                    onDown != null -> onDown.invoke()
                    downFocusRequester != null -> {
                        runCatching { downFocusRequester?.requestFocus() }
                        true
                    }
                    else -> false
                }
            }
            // Horizontal moves are swallowed so focus stays on the card.
            Key.DirectionLeft, Key.DirectionRight -> true
            else -> false
        }
    }
}
