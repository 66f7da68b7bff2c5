/*
 * Decides whether a shared live play request may start now. It checks that the request token is
 * still the current one, that the previewed stream has not changed, and that the surface reset and
 * attach generations match what the caller expected. When only the surface checks fail, it records
 * the stream and index as a deferred play, logs the reason, and launches a 2 s check that logs
 * again if that deferral is still pending. A passing check clears the deferred stream id.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AppRootSharedLiveActions.canStartSharedLivePlayback(
    requestToken: Int,
    preview: LivePreviewState,
    expectedSurfaceResetGeneration: Int,
    expectedSurfaceAttachGeneration: Int,
    index: Int
): Boolean {
    val tokenValid = playbackState.sharedLivePlayRequestToken == requestToken
    val previewValid = currentLivePreviewState.value?.streamId == preview.streamId
    val surfaceAttachGeneration = playbackState.sharedLiveSurfaceAttachGeneration
    // The attach generation must be above zero, so a surface that was never attached blocks
    // playback even when the reset generations match.
    val surfaceResetValid = surfaceAttachGeneration > 0 &&
        playbackState.sharedLiveSurfaceResetGeneration == expectedSurfaceResetGeneration
    val surfaceAttachValid =
        surfaceAttachGeneration >= expectedSurfaceAttachGeneration
    val canPlay = tokenValid && previewValid && surfaceResetValid && surfaceAttachValid
    // A deferral is recorded only for a request that is still current and targets the previewed
    // stream; a stale request just returns false.
    if (!canPlay && tokenValid && previewValid) {
        playbackState.sharedLiveDeferredPlayStreamId = preview.streamId
        playbackState.sharedLiveDeferredPlayIndex = index
        Log.w(
            "EricTV.Vlc",
            "VLC_PLAY_DEFERRED_NO_SURFACE stream=${preview.streamId} " +
                "attachGen=${playbackState.sharedLiveSurfaceAttachGeneration}/$expectedSurfaceAttachGeneration " +
                "resetGen=${playbackState.sharedLiveSurfaceResetGeneration}/$expectedSurfaceResetGeneration"
        )
        // Journalise si la lecture differee est toujours en attente apres 2 s.
        val deferredStreamId = preview.streamId
        scope.launch {
            delay(2000L)
            val stillDeferred = playbackState.sharedLiveDeferredPlayStreamId == deferredStreamId &&
                playbackState.sharedLivePlayRequestToken == requestToken
            // A null play job counts as dead, because null?.isActive is not true.
            val jobDead = playbackState.sharedLivePlayJob?.isActive != true
            if (stillDeferred && jobDead) {
                Log.w(
                    "EricTV.Vlc",
                    "VLC_PLAY_DEFERRED_STILL_PENDING stream=$deferredStreamId attachGen=${playbackState.sharedLiveSurfaceAttachGeneration} resetGen=${playbackState.sharedLiveSurfaceResetGeneration}"
                )
            }
        }
    }
    if (canPlay) {
        // 0 here means no deferred stream is pending.
        playbackState.sharedLiveDeferredPlayStreamId = 0
    }
    return canPlay
}
