/*
 * Does the same job as the click action, but for the centre, Enter and numpad Enter keys. It
 * returns true to consume those keys and false for all others. The key press is consumed but
 * ignored, and the work happens on the following non-KeyDown event. In delete mode, that event
 * toggles the term's selection; otherwise, it reports the term and, if AI mode is on, submits it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class HistoryTermKeyHandler(
    private val term: String,
    private val onHistoryClick: ((String) -> Unit)?,
    private val aiModeActive: Boolean,
    private val historyDeleteMode: MutableState<Boolean>,
    private val selectedHistoryTerms: MutableState<Set<String>>,
    private val onAiSubmit: (String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        // Only the release acts, so holding the key never toggles or submits a term more than
        // once.
        if (event.type == KeyEventType.KeyDown) return true
        if (historyDeleteMode.value) {
            // A term already in the set is removed and a new one is added. The set stays free of
            // duplicates, so a second toggle undoes the first.
            selectedHistoryTerms.value = if (term in selectedHistoryTerms.value) selectedHistoryTerms.value - term else selectedHistoryTerms.value + term
        } else {
            onHistoryClick?.invoke(term)
            if (aiModeActive) onAiSubmit(term)
        }
        return true
    }
}
