/*
 * Applies the outcome of a background radio toggle to the playback state, ignoring results whose
 * request token has been replaced.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun onToggleRadioBackgroundResult(
    playbackState: AppRootPlaybackUiState,
    requestToken: Int,
    currentRadioNowPlaying: () -> RadioNowPlaying?,
    result: Result<Unit>,
    radioBackgroundSession: VlcPlaybackSession
) {
    // A newer request superseded this one: release the session if nothing is playing.
    if (playbackState.radioPlaybackRequestToken != requestToken) {
        if (currentRadioNowPlaying() == null) {
            // Any exception from stop is caught and discarded.
            runCatching { radioBackgroundSession.stop() }
        }
        return
    }
    result.exceptionOrNull()?.let { throwable ->
        playbackState.radioPlaybackVisualState = RadioPlaybackVisualState.ERROR
        playbackState.radioPlaybackErrorLabel =
            throwable.localizedMessage?.takeIf { it.isNotBlank() } ?: "Lecture impossible"
    }
}
