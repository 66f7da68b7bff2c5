/*
 * Handles a Left key-down by moving focus to mainRequester and consuming the event. Any other key
 * or event type returns false, so normal handling continues.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TvBlockRowMainKeyHandler(private val mainRequester: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean =
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft) {
                mainRequester.requestFocus()
                true
            } else false
}
