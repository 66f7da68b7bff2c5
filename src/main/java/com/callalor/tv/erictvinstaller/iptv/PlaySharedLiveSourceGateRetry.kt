/*
 * Waits out the remaining gate time and then retries the shared live zap once, if the same stream
 * is still previewed and nothing else has taken over playback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun AppRootSharedLiveActions.playSharedLiveSourceGateRetry(
    gateRemainMs: Long,
    expectedStreamId: Int,
    preview: LivePreviewState,
    index: Int
) {
    // The wait is clamped to 0–12 s plus 250 ms: a remaining time of 20000 gives 12250 ms, and a
    // negative value gives 250 ms.
    delay(gateRemainMs.coerceIn(0L, 12_000L) + 250L)
    val currentPreview = currentLivePreviewState.value
    if (
        currentPreview?.streamId != expectedStreamId ||
        playbackState.sharedLiveRequestedPlaybackKey != null ||
        playbackState.sharedLivePlayJob?.isActive == true ||
        !playbackState.appPlaybackInForeground ||
        section != Section.TV
    ) {
        return@playSharedLiveSourceGateRetry
    }
    if ((playbackState.tvReplayChannel != null || playing?.contentType != null)) {
        return@playSharedLiveSourceGateRetry
    }
    Log.i("EricTV.Vlc", "VLC_ZAP_RETRY origin=shared_live_gate_expired stream=$expectedStreamId")
    // restartPlayback is false here, unlike the recovery retry after a play that did not start.
    playSharedLiveSource(preview, index, restartPlayback = false)
}
