/*
 * Loads up to ten preview posters for the hovered group after a 300 ms pause, or clears them when
 * no loader is set or groups are hidden. categoryPreviewGroupIndex records which group the shown
 * entries belong to, and -1 means none. A loader that throws yields an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Charge les previews de categorie quand les groupes sont affiches.
 * Un debounce evite les requetes inutiles si l'utilisateur survole rapidement des groupes.
 */
private suspend fun CoroutineScope.loadCategoryPreviews(
    latestOnLoadCategoryPreviewEntriesState: androidx.compose.runtime.State<(suspend (Int) -> List<PosterEntry>)?>,
    showGroups: Boolean,
    categoryPreviewEntries: androidx.compose.runtime.MutableState<List<PosterEntry>>,
    categoryPreviewGroupIndex: androidx.compose.runtime.MutableIntState,
    hoveredGroupIndex: androidx.compose.runtime.MutableState<Int>,
) {
    // A missing loader resets the state the same way hidden groups do.
    val onLoadCategoryPreviewEntries = latestOnLoadCategoryPreviewEntriesState.value ?: run {
        categoryPreviewEntries.value = emptyList()
        categoryPreviewGroupIndex.intValue = -1
        return
    }

    if (!showGroups) {
        categoryPreviewEntries.value = emptyList()
        categoryPreviewGroupIndex.intValue = -1
        return
    }
    val hovered = hoveredGroupIndex.value
    // Entries are cleared only when the hovered group changes, so a rerun for the same group keeps
    // the old previews on screen during the pause.
    if (categoryPreviewGroupIndex.intValue != hovered) {
        categoryPreviewEntries.value = emptyList()
        categoryPreviewGroupIndex.intValue = hovered
    }
    // delay is cancellable, so a run cancelled within 300 ms never calls the loader.
    delay(300)
    categoryPreviewEntries.value = kotlin.runCatching {
        // With 25 results, only the first 10 are kept.
        onLoadCategoryPreviewEntries(hovered)
    }.getOrDefault(emptyList()).take(10)
}
