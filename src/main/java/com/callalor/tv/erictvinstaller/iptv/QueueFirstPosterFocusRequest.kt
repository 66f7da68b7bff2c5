/*
 * Suspends for 790 ms in total across eight rounds, each scrolling the grid to item 0 and
 * requesting focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun queueFirstPosterFocusRequest(
    gridState: LazyGridState,
    entryFocusRequester: FocusRequester,
) {
    repeat(times = 8) { attempt ->
        delay(if (attempt == 0) 90L else 100L)
        // Failures are swallowed, so later rounds still run.
        runCatching {
            gridState.scrollToItem(index = 0)
        }
        runCatching {
            entryFocusRequester.requestFocus()
        }
    }
}
