/*
 * Before fullscreen playback starts, stops background radio and resets the shared playback state
 * to idle with no media or error, recording whether radio was on so that it can be resumed later.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class AppRootRadioPauseActions(
    private val playbackState: AppRootPlaybackUiState,
    private val radioBackgroundSession: VlcPlaybackSession,
    private val radioNowPlayingState: MutableState<RadioNowPlaying?>,
) {
    fun pauseRadioBackgroundForFullscreen() {
        // Remember whether radio was playing so it can be resumed after fullscreen.
        val shouldResume = radioNowPlayingState.value != null
        playbackState.radioBackgroundShouldAutoResume = shouldResume
        // Cancel the pending radio job and bump the request token before stopping the session.
        playbackState.radioPlaybackJob?.cancel()
        playbackState.radioPlaybackRequestToken += 1
        // runCatching lets the state reset below still run if stopping the session throws.
        runCatching { radioBackgroundSession.stop() }
        playbackState.radioBackgroundHasMedia = false
        playbackState.radioPlaybackVisualState = RadioPlaybackVisualState.IDLE
        playbackState.radioPlaybackErrorLabel = null
    }
}
