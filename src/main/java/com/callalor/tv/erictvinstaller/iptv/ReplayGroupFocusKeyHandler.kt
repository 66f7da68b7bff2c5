/*
 * Decides whether a key event on a group row is consumed and runs the matching Right or Back
 * callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/** Right / Back on a focused group row; the callbacks run on key up. */
internal class ReplayGroupFocusKeyHandler(
    private val onRight: (() -> Unit)?,
    private val onBack: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // A null callback makes its key fall through to the else branch, so the event stays
            // unconsumed and other handlers see it.
            isReplayRightKey(event) && onRight != null -> {
                if (event.type == KeyEventType.KeyUp) onRight.invoke()
                // Both the down and the up event are consumed, so the down cannot move focus
                // elsewhere, and the callback runs once per press.
                event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
            }
            isReplayBackKey(event) && onBack != null -> {
                if (event.type == KeyEventType.KeyUp) onBack.invoke()
                event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
            }
            else -> false
        }
    }
}
