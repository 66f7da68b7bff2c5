package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Debounces the hero metadata panel: after 120 ms the focused entry is
 * copied into the debounced hero entry.
 */
internal class PosterGridHeroDebounce(
    private val focusedEntry: MutableState<PosterEntry>,
    private val debouncedHeroEntry: MutableState<PosterEntry>
) {
    suspend fun debounce() {
        // Reads focusedEntry after the delay, so the latest focus wins; cancelled during the
        // delay, nothing is copied.
        delay(120L)
        debouncedHeroEntry.value = focusedEntry.value
    }
}
