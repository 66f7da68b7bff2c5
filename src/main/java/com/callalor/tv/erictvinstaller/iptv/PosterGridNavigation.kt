package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Mode de tri que les boutons de la grille choisissent. */
internal typealias MediaSortMode = MediaPosterSortMode

/**
 * Requester of the poster at [index]: the one kept under its stable key, else the one kept by
 * index, else [fallback] (the first poster's).
 */
internal fun requesterFor(
    entries: List<PosterEntry>,
    byKey: Map<String, FocusRequester>,
    fallback: FocusRequester,
    byIndex: Map<Int, FocusRequester>,
    index: Int,
): FocusRequester {
    val entry = entries.getOrNull(index) ?: return fallback
    return byKey[posterEntryStableKey(entry)] ?: byIndex[index] ?: fallback
}

/** Up target of a poster below the first row: the poster [index] (the one above it). */
internal fun posterGridBrowserRequesterFor(
    entries: List<PosterEntry>,
    entryRequestersByKey: Map<String, FocusRequester>,
    entryFocusRequester: FocusRequester,
    entryRequesters: Map<Int, FocusRequester>,
    index: Int,
): FocusRequester = requesterFor(entries, entryRequestersByKey, entryFocusRequester, entryRequesters, index)

/**
 * Up target of a first-row poster: the header button above its column, the buttons (search,
 * refresh, sort) sharing the row's columns from left to right.
 */
internal fun posterGridBrowserHeroRequesterForColumn(
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    columnCount: Int,
    refreshButtonRequester: FocusRequester,
    searchButtonRequester: FocusRequester,
    onMediaSortModeSelected: (MediaSortMode) -> Unit,
    sortButtonRequester: FocusRequester,
    columnIndex: Int,
): FocusRequester {
    val buttons = listOf(searchButtonRequester, refreshButtonRequester, sortButtonRequester)
    val slot = (columnIndex * buttons.size / columnCount.coerceAtLeast(1)).coerceIn(0, buttons.lastIndex)
    return buttons[slot]
}

/** Moves the focus to the poster on the left, then settles its row at the top ([focusEntryAfterFrame]). */
internal suspend fun navigateLeft(
    targetIndex: Int, columns: Int, topInsetPx: Int, generationRef: IntArray, generation: Int,
    entries: List<PosterEntry>, byKey: Map<String, FocusRequester>, fallback: FocusRequester,
    byIndex: Map<Int, FocusRequester>, gridState: LazyGridState,
) = focusEntryAfterFrame(targetIndex, columns, topInsetPx, generationRef, generation, entries, byKey, fallback, byIndex.toMutableMap(), gridState)

/** Moves the focus to the poster on the right, then settles its row at the top ([focusEntryAfterFrameSettle]). */
internal suspend fun navigateRight(
    targetIndex: Int, columns: Int, topInsetPx: Int, generationRef: IntArray, generation: Int,
    entries: List<PosterEntry>, byKey: Map<String, FocusRequester>, fallback: FocusRequester,
    byIndex: Map<Int, FocusRequester>, gridState: LazyGridState,
) = focusEntryAfterFrameSettle(targetIndex, columns, topInsetPx, generationRef, generation, entries, byKey, fallback, byIndex.toMutableMap(), gridState)

/** Moves the focus to the poster below, its row scrolled to the top first ([scrollFocusEntryAfterFrame]). */
internal suspend fun navigateDown(
    targetIndex: Int, columns: Int, topInsetPx: Int, generationRef: IntArray, generation: Int,
    gridState: LazyGridState, entries: List<PosterEntry>, byKey: Map<String, FocusRequester>,
    fallback: FocusRequester, byIndex: Map<Int, FocusRequester>,
) = scrollFocusEntryAfterFrame(targetIndex, columns, topInsetPx, generationRef, generation, gridState, entries, byKey, fallback, byIndex.toMutableMap())

/** Focus properties of a poster: without the sidebar, Left never leaves the grid by focus search. */
@OptIn(ExperimentalComposeUiApi::class)
internal class FocusPropertiesHandler(private val showGroups: Boolean) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        if (!showGroups) properties.left = FocusRequester.Cancel
    }
}
