/*
 * Runs when a history term is clicked. In delete mode, the click toggles the term in or out of the
 * selection. Otherwise, it reports the term to `onHistoryClick` and also submits it to
 * `onAiSubmit` if AI mode is active.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class HistoryTermClickAction(
    private val term: String,
    private val onHistoryClick: ((String) -> Unit)?,
    private val aiModeActive: Boolean,
    private val historyDeleteMode: MutableState<Boolean>,
    private val selectedHistoryTerms: MutableState<Set<String>>,
    private val onAiSubmit: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (historyDeleteMode.value) {
            // This toggle works on immutable sets. For example, with {"news"} selected, clicking
            // "news" gives {} and clicking "sport" gives {"news", "sport"}.
            selectedHistoryTerms.value = if (term in selectedHistoryTerms.value) selectedHistoryTerms.value - term else selectedHistoryTerms.value + term
            return
        }
        onHistoryClick?.invoke(term)
        if (aiModeActive) onAiSubmit(term)
    }
}
