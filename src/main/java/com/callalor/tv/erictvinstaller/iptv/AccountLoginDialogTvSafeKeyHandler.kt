/*
 * Moves focus to the password visibility control when Right is pressed in a login dialog column,
 * consuming that press and letting every other key event through.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class AccountLoginDialogTvSafeKeyHandler(
    private val scope: ColumnScope,
    private val passwordVisibilityFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown || keyEvent.key != Key.DirectionRight) return false
        // A failing focus request is swallowed, yet the press still counts as handled, and the
        // matching KeyUp returns false.
        runCatching { passwordVisibilityFocus.requestFocus() }
        return true
    }
}
