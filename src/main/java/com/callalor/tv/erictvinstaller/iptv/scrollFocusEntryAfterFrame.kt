/*
 * Scrolls the grid to the row holding targetIdx, requests focus on that entry, waits one frame,
 * then scrolls to the same row and offset again. After the first scroll, each step runs only while
 * gridNavigationGenerationRef[0] still equals navGeneration, so a later navigation takes over.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Défile vers la ligne de [targetIdx], demande le focus, attend une frame puis recale le défilement ;
 * interrompu si [gridNavigationGenerationRef] ne vaut plus [navGeneration].
 */
internal suspend fun scrollFocusEntryAfterFrame(
    targetIdx: Int,
    columns: Int,
    gridSettledRowTopInsetPx: Int,
    gridNavigationGenerationRef: IntArray,
    navGeneration: Int,
    gridState: LazyGridState,
    entries: List<PosterEntry>,
    entryRequestersByKey: Map<String, FocusRequester>,
    entryFocusRequester: FocusRequester,
    entryRequesters: MutableMap<Int, FocusRequester>,
) {
    val rowStart = (targetIdx / columns) * columns
    val desiredInsetPx = if (rowStart > 0) -gridSettledRowTopInsetPx else 0
    // Any exception from the scroll is discarded, and the focus request still follows if the
    // generation matches.
    runCatching { gridState.scrollToItem(index = rowStart, scrollOffset = desiredInsetPx) }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    runCatching {
        requesterFor(entries, entryRequestersByKey, entryFocusRequester, entryRequesters, targetIdx)
            .requestFocus()
    }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    withFrameNanos { }
    if (gridNavigationGenerationRef[0] != navGeneration) return
    // The second scroll, after the frame, targets the same rowStart and inset, whatever scrolling
    // happened while focus changed.
    runCatching { gridState.scrollToItem(index = rowStart, scrollOffset = desiredInsetPx) }
}
