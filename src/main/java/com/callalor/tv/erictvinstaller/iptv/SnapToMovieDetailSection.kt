package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun snapToMovieDetailSection(
    target: Int?,
    detailContentScroll: ScrollState,
    focusRequester: FocusRequester
) {
    // A null target skips scrolling, but focus is still requested.
    target?.let {
        // Clamped to 0..maxValue, because the target may lie past the scrollable range.
        val safe = it.coerceIn(0, detailContentScroll.maxValue)
        detailContentScroll.animateScrollTo(safe)
    }
    // The target may not be attached yet, so focus is retried a few times.
    repeat(3) { attempt ->
        if (runCatching { focusRequester.requestFocus() }.isSuccess) return
        // Waits 50 ms after the first failed try and 90 ms after later ones.
        delay(if (attempt == 0) 50L else 90L)
    }
}
