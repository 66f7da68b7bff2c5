/*
 * Decides from shared Compose state whether foreground playback should hold back non-critical
 * work, and suspends callers until that playback has stopped.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class AppRootPlaybackIdleActions(
    private val playbackState: AppRootPlaybackUiState,
    private val playingState: MutableState<PlayingItem?>,
    private val radioNowPlayingState: MutableState<RadioNowPlaying?>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val sectionState: MutableState<Section>
) {
    fun hasBlockingPlaybackForNonCriticalWork(): Boolean {
        if (playingState.value != null) return true
        if (radioNowPlayingState.value != null) return true
        // A live preview blocks only while the TV section is shown and no replay channel is set,
        // so a preview in another section does not.
        return livePreviewState.value != null &&
            sectionState.value == Section.TV &&
            playbackState.tvReplayChannel == null
    }

    suspend fun awaitPlaybackIdleForNonCriticalWork() {
        // Checks before each delay, so it returns at once when nothing plays; cancelling the
        // coroutine ends the wait.
        while (hasBlockingPlaybackForNonCriticalWork()) {
            // Poll less often on Fire TV devices.
            val waitMs = if (DeviceProfile.isAmazonFireTv()) 5000L else 1000L
            delay(waitMs)
        }
    }
}
