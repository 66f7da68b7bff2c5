/*
 * Handles D-pad presses on this header button and returns true to consume the key. Up and right
 * are always swallowed, so focus stays put. Left jumps to searchButtonRequester when a search
 * callback exists, and down jumps to refreshButtonDownRequester. Focus moves only on key-down, but
 * key-up gets the same consumed-or-not answer.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PosterGridRefreshKeyHandler(
    private val refreshButtonDownRequester: FocusRequester?,
    private val searchButtonRequester: FocusRequester,
    private val onSearch: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when (keyEvent.key) {
            Key.DirectionRight,
            Key.DirectionUp,
            -> true
            Key.DirectionLeft -> {
                if (keyEvent.type == KeyEventType.KeyDown && onSearch != null) {
                    runCatching { searchButtonRequester.requestFocus() }
                }
                true
            }
            Key.DirectionDown -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    runCatching { refreshButtonDownRequester?.requestFocus() }
                }
                // Down is consumed only when a target exists; with no requester, the event falls
                // through to the default focus search.
                refreshButtonDownRequester != null
            }
            else -> false
        }
    }
}
