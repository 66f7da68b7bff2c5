/*
 * Keeps the history-deletion selection in step with the current search history: selected terms
 * that no longer appear (compared ignoring case) are dropped, and an empty history switches delete
 * mode off.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

fun pruneSelectedHistoryTerms(
    searchHistory: List<String>,
    selectedHistoryTerms: MutableState<Set<String>>,
    historyDeleteMode: MutableState<Boolean>
) {
    // Keep only selected terms that are still present in the history (case-insensitive).
    selectedHistoryTerms.value = selectedHistoryTerms.value.filter { previousTerm ->
        searchHistory.any { historyTerm -> historyTerm.equals(previousTerm, ignoreCase = true) }
    }.toSet()
    if (searchHistory.isEmpty()) {
        historyDeleteMode.value = false
        selectedHistoryTerms.value = emptySet()
    }
}
