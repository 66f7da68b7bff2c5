/*
 * Handles D-pad keys to step an index through a list of URLs and to dismiss on Back. The index is
 * a MutableIntState shared with the caller, so each step shows up wherever that state is read.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

class TivimateGuideKeyHandler(
    private val urls: List<String>,
    private val onDismiss: () -> Unit,
    private val index: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Both directions are clamped: Left at 0, or Right at lastIndex, still returns true
            // and consumes the key. With an empty list lastIndex is -1, so Right never moves.
            Key.DirectionLeft -> {
                if (index.intValue > 0) index.intValue--
                true
            }

            Key.DirectionRight -> {
                if (index.intValue < urls.lastIndex) index.intValue++
                true
            }

            Key.Back -> {
                onDismiss()
                true
            }

            else -> false
        }
    }
}
