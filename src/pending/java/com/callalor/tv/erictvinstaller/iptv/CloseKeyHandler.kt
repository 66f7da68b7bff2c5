/*
 * Turns Back or Escape key presses into a close request. It also reports every key-down to the
 * primary action focus anchor as user navigation, whether or not the key is consumed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.Job

private class CloseKeyHandler(
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val trailerOpenJob: Array<Job?>,
    private val onClose: () -> Unit,
    private val closeRequestedState: MutableState<Boolean>,
    ) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            // This runs before the key filter below, so arrows and other keys also count as
            // navigation even though the handler returns false for them.
            primaryFocusAnchor.onUserNavigation()
        }
        if (event.type != KeyEventType.KeyDown || (event.key != Key.Back && event.key != Key.Escape)) {
            return false
        }
        requestCloseOnce(trailerOpenJob, onClose, closeRequestedState)
        return true
    }
}
