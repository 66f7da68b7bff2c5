package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Demande le focus sur [targetIdx], attend une frame, puis `scrollToItem` vers le début de sa ligne.
 * [navGeneration] : annulé si une autre navigation grille a été engagée (ref externe, [gridNavigationGenerationRef]).
 */
internal suspend fun focusEntryAfterFrame(
    targetIdx: Int,
    columns: Int,
    gridSettledRowTopInsetPx: Int,
    gridNavigationGenerationRef: IntArray,
    navGeneration: Int,
    entries: List<PosterEntry>,
    entryRequestersByKey: Map<String, FocusRequester>,
    entryFocusRequester: FocusRequester,
    entryRequesters: MutableMap<Int, FocusRequester>,
    gridState: LazyGridState,
) {
    // Floors to the row's first index, so targetIdx 7 with 4 columns gives 4. Zero columns throws
    // here, outside runCatching.
    val rowStart = (targetIdx / columns) * columns
    // The first row stays flush with the top; later rows keep the inset above them.
    val desiredInsetPx = if (rowStart > 0) -gridSettledRowTopInsetPx else 0
    runCatching {
        requesterFor(entries, entryRequestersByKey, entryFocusRequester, entryRequesters, targetIdx)
            .requestFocus()
    }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    // Waiting one frame lets the focus change settle, so this scroll sets the final position.
    withFrameNanos { }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    runCatching {
        gridState.scrollToItem(index = rowStart, scrollOffset = desiredInsetPx)
    }
}
