/*
 * Handles the right, left and back keys for a replay program item and can be used directly as a
 * Compose key-event lambda. For each of the three keys that has a non-null callback, both key-down
 * and key-up are consumed, but the callback runs only on key-up, so one press triggers one call.
 * Keys whose callback is null, and all other keys, return false so the event keeps propagating.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class ReplayProgramKeyHandler(
    private val onRight: (() -> Unit)?,
    private val onLeft: (() -> Unit)?,
    private val onBack: (() -> Unit)?
) : (KeyEvent) -> Boolean {

    fun handle(event: KeyEvent): Boolean {
        return when {
            // Checks run in the order right, left, back, and the first matching branch wins.
            isReplayRightKey(event) && onRight != null -> {
                val consume = event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
                if (event.type == KeyEventType.KeyUp) {
                    onRight.invoke()
                }
                consume
            }

            isReplayLeftKey(event) && onLeft != null -> {
                val consume = event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
                if (event.type == KeyEventType.KeyUp) {
                    onLeft.invoke()
                }
                consume
            }

            isReplayBackKey(event) && onBack != null -> {
                val consume = event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
                if (event.type == KeyEventType.KeyUp) {
                    onBack.invoke()
                }
                consume
            }

            else -> false
        }
    }

    /**
     * Delegating invoke lets an instance be passed wherever a (KeyEvent) -> Boolean is expected.
     */
    override fun invoke(event: KeyEvent): Boolean = handle(event)
}
