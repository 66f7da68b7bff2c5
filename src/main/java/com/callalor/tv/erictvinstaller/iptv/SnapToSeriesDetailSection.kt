/*
 * Scrolls the series detail pane to an optional section offset, then moves focus to the given
 * requester, retrying briefly if it fails.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

private suspend fun snapToSeriesDetailSection(
    target: Int?,
    detailScrollState: ScrollState,
    focusRequester: FocusRequester,
) {
    if (target != null) {
        // Clamping keeps the offset within the scrollable range.
        detailScrollState.animateScrollTo(target.coerceIn(0, detailScrollState.maxValue))
    }
    // requestFocus throwing counts as a failure. After failed attempt 0 it waits 50 ms, and 90 ms
    // after later ones. After three failures it returns without error.
    repeat(3) { attempt ->
        val succeeded = runCatching { focusRequester.requestFocus() }.isSuccess
        if (succeeded) return
        delay(if (attempt == 0) 50L else 90L)
    }
}
