/*
 * Moves focus to the password visibility control when Right is pressed in a password verify dialog
 * column, consuming that press and passing every other key event on.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class AccountPasswordVerifyDialogTvSafeKeyHandler(
    private val scope: ColumnScope,
    private val passwordVisibilityFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown || keyEvent.key != Key.DirectionRight) return false
        // Errors from requestFocus are discarded, and the KeyUp that follows the Right press still
        // returns false.
        runCatching { passwordVisibilityFocus.requestFocus() }
        return true
    }
}
