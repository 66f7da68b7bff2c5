/*
 * Runs the pause expiry as one suspending call, so cancelling its coroutine during the delay skips
 * every step.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// After 10 minutes of a timeshift pause, drop the paused state and stop the shared session.
internal suspend fun sharedLiveTimeshiftPauseExpiry(
    pausedForTimeshift: State<Boolean>,
    currentPlaying: State<PlayingItem?>,
    onPausedForTimeshiftChange: (Boolean) -> Unit,
    playbackState: AppRootPlaybackUiState,
    sharedLiveSession: VlcPlaybackSession,
) {
    delay(600_000)
    // Both states are read after the delay, so a pause that ended or non-timeshift content leaves
    // everything untouched.
    if (pausedForTimeshift.value) {
        val p = currentPlaying.value
        if (p?.contentType == "TIMESHIFT") {
            onPausedForTimeshiftChange(false)
            playbackState.resetSharedLivePlaybackUiState(SharedLiveResetProfile.WARM_PAUSE_EXPIRE)
            // Detach runs on a long-lived I/O scope while stop runs here at once, so the two may
            // finish in either order.
            com.callalor.tv.erictvinstaller.iptv.AppLongRunningActionScope.scope.launch(
                com.callalor.tv.erictvinstaller.iptv.VlcTeardownDispatcher.io,
            ) {
                runCatching { sharedLiveSession.detach() }
            }
            runCatching { sharedLiveSession.stop() }
        }
    }
}
