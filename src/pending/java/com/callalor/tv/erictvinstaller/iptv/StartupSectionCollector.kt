/*
 * Collects a flow of sections and navigates to each emitted one, skipping emissions while startup
 * is showing or non-critical playback work should be suspended.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class StartupSectionCollector(
    private val uiState: AppRootUiState,
    private val playbackState: AppRootPlaybackUiState,
    private val playingState: MutableState<PlayingItem?>,
    private val sectionState: MutableState<Section>,
    private val goNavigate: (Section, Boolean) -> Unit,
) : FlowCollector<Section> {
    override suspend fun emit(value: Section) {
        // A skipped emission is dropped, not replayed, so navigation after startup ends needs a
        // later emission.
        if (uiState.showStartup) return
        if (
            shouldSuspendNonCriticalPlaybackWork(
                playing = playingState.value,
                section = sectionState.value,
                playbackState = playbackState,
            )
        ) {
            return
        }
        goNavigate(value, true)
    }
}
