/*
 * Key handler for a focused channel-jump pad: it consumes arrow keys in blocked directions so
 * focus cannot leave that way, and treats center, Enter and numpad Enter as a click.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TvChannelJumpPadKeyHandler(
    private val blockUp: Boolean,
    private val blockDown: Boolean,
    private val blockLeft: Boolean,
    private val blockRight: Boolean,
    private val onClick: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Returning true consumes the event; an unblocked arrow falls to else and returns
            // false, leaving normal focus movement.
            event.key == Key.DirectionUp && blockUp -> true
            event.key == Key.DirectionDown && blockDown -> true
            event.key == Key.DirectionLeft && blockLeft -> true
            event.key == Key.DirectionRight && blockRight -> true
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // The click runs only on key release while key down is still consumed, so one
                // press gives one click.
                if (event.type == KeyEventType.KeyUp) onClick()
                true
            }
            else -> false
        }
    }
}
