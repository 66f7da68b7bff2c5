/*
 * Requests focus on the entry at targetIdx through requesterFor, waits one frame, then scrolls the
 * grid so that entry's row starts near the top. The shared counter in
 * gridNavigationGenerationRef[0] is checked before and after the frame wait, so a newer navigation
 * stops this one before it scrolls.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Focus sur [targetIdx], une frame, puis défilement vers le début de sa ligne ; interrompu si
 * [gridNavigationGenerationRef] ne vaut plus [navGeneration].
 */
internal suspend fun focusEntryAfterFrameSettle(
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
    // Integer division rounds down to the row's first index, e.g. targetIdx 7 with 5 columns gives
    // 5; columns must not be zero or this throws.
    val rowStart = (targetIdx / columns) * columns
    // The first row uses offset 0, and later rows use the negated inset.
    val desiredInsetPx = if (rowStart > 0) -gridSettledRowTopInsetPx else 0
    runCatching {
        requesterFor(entries, entryRequestersByKey, entryFocusRequester, entryRequesters, targetIdx)
            .requestFocus()
    }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    withFrameNanos { }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    runCatching {
        gridState.scrollToItem(index = rowStart, scrollOffset = desiredInsetPx)
    }
}
