/*
 * Handles a Right key-down by moving focus to helpRequester and consuming the event. Any other key
 * or event type returns false, so normal handling continues.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TvBlockRowHelpKeyHandler(private val helpRequester: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean =
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
                helpRequester.requestFocus()
                true
            } else false
}
