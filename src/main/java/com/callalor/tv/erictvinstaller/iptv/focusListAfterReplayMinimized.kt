package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

private suspend fun focusListAfterReplayMinimized(
    playbackState: AppRootPlaybackUiState,
    listFocusRequester: FocusRequester
) {
    // Give Compose a short instant to attach the preview bounds.
    val deadline = System.currentTimeMillis() + 1200L
    // Polls every 40 ms for up to 1200 ms, about 30 checks, and stops early once the bounds exist
    // or the mini state is cleared.
    while (
        playbackState.replayMinimized &&
        playbackState.sharedLivePreviewBounds == null &&
        System.currentTimeMillis() < deadline
    ) {
        delay(40L)
    }
    // If the mini state was cleared while waiting, nothing is focused.
    if (!playbackState.replayMinimized) return
    if (playbackState.sharedLivePreviewBounds == null) {
        // No mini-player host is available: never focus/render a hidden fallback.
        playbackState.replayMinimized = false
        playbackState.replayMiniExplicitlyRequested = false
        return
    }
    runCatching { listFocusRequester.requestFocus() }
    delay(180L)
    runCatching { listFocusRequester.requestFocus() }
}
