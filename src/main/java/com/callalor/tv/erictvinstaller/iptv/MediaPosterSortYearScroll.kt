package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the year [LazyListState] so the currently selected release year is
 * in view. Does nothing when no year is selected or it isn't in the list;
 * scroll failures are ignored.
 */
internal class MediaPosterSortYearScroll(
    private val currentReleaseYear: String?,
    private val availableReleaseYears: List<String>,
    private val yearRowState: LazyListState
) {
    suspend fun scrollToCurrentYear() {
        // indexOf gives -1 for a year missing from the list; takeIf turns that into null so we
        // return before scrolling.
        val yearIndex = currentReleaseYear
            ?.let(availableReleaseYears::indexOf)
            ?.takeIf { it >= 0 }
            ?: return
        runCatching { yearRowState.scrollToItem(yearIndex) }
    }
}
