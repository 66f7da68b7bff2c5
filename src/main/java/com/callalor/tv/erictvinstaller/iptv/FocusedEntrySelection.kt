/*
 * Picks the first entry to focus and applies it to the focus, hero and backdrop states together,
 * after scrolling the grid to the top. It does nothing while a stored focus restore is pending.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

/**
 * Pré-sélectionne l'élément/groupe actif et remonte la grille en haut.
 * Ignoré si une restauration de focus mémorisé est déjà en attente.
 */
private suspend fun CoroutineScope.selectInitialFocus(
    hasRestoreFocusPending: Boolean,
    entries: List<PosterEntry>,
    gridState: LazyGridState,
    groups: List<String>,
    selectedGroupIndex: Int,
    showGroups: Boolean,
    groupPreviews: Map<String, PosterEntry>,
    focusedEntry: androidx.compose.runtime.MutableState<PosterEntry?>,
    debouncedHeroEntry: androidx.compose.runtime.MutableState<PosterEntry?>,
    backdropEntry: androidx.compose.runtime.MutableState<PosterEntry?>,
) {
    if (hasRestoreFocusPending) return
    if (entries.isNotEmpty()) {
        // An empty grid is not scrolled.
        gridState.scrollToItem(0)
    }
    // getOrNull turns an out-of-range index such as -1 into no group instead of throwing.
    val selectedGroup = groups.getOrNull(selectedGroupIndex)
    val selectedGroupEntry = selectedGroup?.let { groupPreviews[it] }
    // A group preview wins. Otherwise group mode chooses nothing and list mode takes the first
    // entry, which is null when the list is empty.
    val initialEntry = selectedGroupEntry ?: if (showGroups) {
        null
    } else {
        entries.firstOrNull()
    }
    // When no entry is chosen, the three states keep their previous values.
    if (initialEntry != null) {
        focusedEntry.value = initialEntry
        debouncedHeroEntry.value = initialEntry
        backdropEntry.value = initialEntry
    }
}
