/*
 * Key handler for leaving the sidebar: Left or Back calls onSidebarExitLeft once, on release.
 * Other keys, or a null callback, return false and propagate.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SidebarExitLeftKeyHandler(
    private val onSidebarExitLeft: (() -> Unit)?
) : Function1<KeyEvent, Boolean> {
    operator override fun invoke(keyEvent: KeyEvent): Boolean {
        val isLeft = keyEvent.key == Key.DirectionLeft || keyEvent.key == Key.Back
        if (!isLeft) return false

        val cb = onSidebarExitLeft ?: return false

        // IMPORTANT: consomme le KeyDown et déclenche sur KeyUp
        if (keyEvent.type == KeyEventType.KeyUp) {
            cb.invoke()
        }
        // KeyDown is also consumed, so the press never reaches other handlers.
        return true // consommé
    }
}
