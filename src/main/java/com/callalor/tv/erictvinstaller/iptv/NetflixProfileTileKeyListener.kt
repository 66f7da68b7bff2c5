/*
 * Turns centre, Enter and NumPad Enter key events on a profile tile into click or long-press
 * callbacks. Each key-down hands the event time, whether the tile is not loading, and whether it
 * is an auto-repeat to the shared StartupProfilePressGesture. Each key-up asks the gesture which
 * action to fire.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NetflixProfileTileKeyListener(
    private val pressGesture: StartupProfilePressGesture,
    private val loading: Boolean,
    private val onLongPress: () -> Unit,
    private val onClick: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any other key returns false, so it can reach other handlers such as D-pad navigation.
        if (
            event.key != Key.DirectionCenter &&
            event.key != Key.Enter &&
            event.key != Key.NumPadEnter
        ) return false
        return when (event.type) {
            KeyEventType.KeyDown -> {
                pressGesture.keyDown(
                    event.nativeKeyEvent.eventTime,
                    !loading,
                    event.nativeKeyEvent.repeatCount > 0
                )
                true
            }
            KeyEventType.KeyUp -> {
                when (
                    pressGesture.keyUp(
                        event.nativeKeyEvent.eventTime,
                        !loading && !event.nativeKeyEvent.isCanceled
                    )
                ) {
                    StartupProfilePressAction.LONG_PRESS -> onLongPress()
                    StartupProfilePressAction.CLICK -> onClick()
                    StartupProfilePressAction.NONE -> Unit
                }
                // The key-up is consumed even when the action is NONE, so no other handler sees
                // this half of the press either.
                true
            }
            else -> false
        }
    }
}
