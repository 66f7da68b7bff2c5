/*
 * Handles a key event for the history area. When the centre, Enter or numpad Enter key is
 * released, it switches history into delete mode and clears any selected terms. Every other key is
 * left unhandled.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class HistoryDeleteKeyHandler(
    private val historyDeleteMode: MutableState<Boolean>,
    private val selectedHistoryTerms: MutableState<Set<String>>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        // The press is consumed without acting so no other handler takes it. The action then runs
        // once, on the next non-KeyDown event for the same key.
        if (event.type == KeyEventType.KeyDown) return true
        historyDeleteMode.value = true
        selectedHistoryTerms.value = emptySet()
        return true
    }
}
