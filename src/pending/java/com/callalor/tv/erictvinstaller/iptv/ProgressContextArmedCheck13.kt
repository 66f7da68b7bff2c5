/*
 * Packages five playback and navigation holders as a no-argument Boolean function that forwards
 * them to isCurrentContextArmed each time it runs.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State

class ProgressContextArmedCheck13(
    private val currentLivePreview: State<LivePreviewState?>,
    private val currentPlaying: State<PlayingItem?>,
    private val playbackState: AppRootPlaybackUiState,
    private val currentSection: State<Section>,
    private val sharedLiveSession: VlcPlaybackSession,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Holders, not their values, are passed, so later state changes count.
        return isCurrentContextArmed(currentLivePreview, currentPlaying, playbackState, currentSection, sharedLiveSession)
    }
}
