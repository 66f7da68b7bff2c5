/*
 * Holds the startup chooser's focused poster and its TMDB gate, pending-open, quality-picker and
 * loading state as observable fields. Keyless remember keeps one instance across recompositions.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class StartupChooserTmdbUiState {
    var focusedPoster by mutableStateOf<StartupPosterClick?>(null)
    var tmdbGate by mutableStateOf<StartupPosterClick?>(null)
    var pendingTmdbOpen by mutableStateOf<PendingTmdbOpen?>(null)
    var qualityPicker by mutableStateOf<QualityPickerState?>(null)
    var qualityProfileGate by mutableStateOf<QualityProfileGate?>(null)
    var tmdbOpenLoading by mutableStateOf(false)

    /**
     * Gaining focus always takes over. Losing focus clears only when the stored poster has the
     * same type and item id, so a blur from some other poster leaves the current focus in place.
     */
    fun onPosterFocusChange(poster: StartupPosterClick, isFocused: Boolean) {
        if (isFocused) {
            focusedPoster = poster
        } else if (focusedPoster?.type == poster.type && focusedPoster?.item?.id == poster.item.id) {
            focusedPoster = null
        }
    }
}

@Composable
internal fun rememberStartupChooserTmdbUiState(): StartupChooserTmdbUiState {
    return remember { StartupChooserTmdbUiState() }
}
