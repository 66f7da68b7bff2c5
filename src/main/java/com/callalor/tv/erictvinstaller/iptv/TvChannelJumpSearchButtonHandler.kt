/*
 * Key handler for a search button: confirm keys click, Down or Back return to the list, Up jumps
 * to the last channel, and left/right are swallowed so focus stays put.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TvChannelJumpSearchButtonHandler(
    private val onClick: () -> Unit,
    private val onReturnToList: () -> Unit,
    private val onGoToLastChannel: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp) onClick()
                true
            }
            event.key == Key.DirectionDown || event.key == Key.Back -> {
                // Like the click, returning runs on key release, while the key down is consumed.
                if (event.type == KeyEventType.KeyUp) onReturnToList()
                true
            }
            event.key == Key.DirectionUp -> {
                // Acts only on the first key down; repeats from holding Up have repeatCount above
                // 0 and are ignored, so holding Up calls it once.
                if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
                    onGoToLastChannel()
                }
                true
            }
            // Consumed with no action, which blocks horizontal focus moves.
            event.key == Key.DirectionLeft || event.key == Key.DirectionRight -> true
            else -> false
        }
    }
}
