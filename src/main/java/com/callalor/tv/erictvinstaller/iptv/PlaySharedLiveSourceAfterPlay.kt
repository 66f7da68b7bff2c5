/*
 * Handles the result of a shared live VLC play call. Results from a superseded request token, or
 * for a stream that is no longer previewed, are dropped. Whether VLC reports the play as started
 * or not, the key becomes the active key, the requested key is cleared, and the first-frame
 * watchdog token is bumped if no frame has rendered yet. When VLC did not start, the session is
 * either rebuilt, if it was abandoned after a native hang, or retried once after 900 ms. A failure
 * clears both keys, posts an unavailable label, sets the final-unavailable flag and stops the
 * session without any retry.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun AppRootSharedLiveActions.playSharedLiveSourceAfterPlay(
    requestToken: Int,
    preview: LivePreviewState,
    result: Result<Boolean>,
    playbackKey: String,
    session: VlcPlaybackSession,
    index: Int
) {
    // Stops a late result from an older request from overwriting state set by a newer zap.
    if (playbackState.sharedLivePlayRequestToken != requestToken) return
    val currentPreview = currentLivePreviewState.value
    if (currentPreview?.streamId != preview.streamId) return@playSharedLiveSourceAfterPlay

    result.onSuccess { startedByVlc ->
        if (startedByVlc) {
            playbackState.sharedLivePlaybackKey = playbackKey
            playbackState.sharedLiveRequestedPlaybackKey = null
            if (!playbackState.sharedLiveRenderedFirstFrame) {
                playbackState.sharedLiveFirstFrameWatchdogToken += 1
            }
            if (DeviceProfile.isAmazonFireTv()) {
            }
        } else {
            Log.i("EricTV.Vlc", "VLC_PLAY_NOT_LAUNCHED origin=shared_live streamId=${preview.streamId}")
            playbackState.sharedLivePlaybackKey = playbackKey
            playbackState.sharedLiveRequestedPlaybackKey = null
            if (!playbackState.sharedLiveRenderedFirstFrame) {
                playbackState.sharedLiveFirstFrameWatchdogToken += 1
            }
            if (session.isAbandonedAfterNativeHang()) {
                rebuildSharedLiveSessionForRecovery()
            } else {
                val streamId = preview.streamId
                // Cancels any earlier recovery job so that only one delayed retry is pending at a
                // time.
                playbackState.sharedLiveRecoveryJob?.cancel()
                playbackState.sharedLiveRecoveryJob = scope.launch {
                    delay(900L)
                    val recoveryPreview = currentLivePreviewState.value
                    // The retry is dropped if the user zapped away, the key changed, a new request
                    // or play job is in progress, the app is in the background, the section is not
                    // TV, or replay or other content is playing.
                    if (
                        recoveryPreview?.streamId != streamId ||
                        playbackState.sharedLivePlaybackKey != playbackKey ||
                        playbackState.sharedLiveRequestedPlaybackKey != null ||
                        playbackState.sharedLivePlayJob?.isActive == true ||
                        !playbackState.appPlaybackInForeground ||
                        section != Section.TV ||
                        (playbackState.tvReplayChannel != null || playing?.contentType != null)
                    ) {
                        return@launch
                    }
                    // Uses an identity check, so a session rebuilt in the meantime does not count
                    // as already playing.
                    if (session === sharedLiveSession && session.peekIsPlaying()) {
                        logSharedLiveSimpleAction(
                            "play_not_launched",
                            "ignore_deja_en_lecture",
                            0,
                            streamId
                        )
                        return@launch
                    }
                    // Restarts with the same stream index that the failed attempt used.
                    playSharedLiveSource(
                        preview = preview,
                        requestedVlcStreamIndex = index,
                        restartPlayback = true
                    )
                }
            }
        }
    }
    result.onFailure {
        playbackState.sharedLivePlaybackKey = null
        playbackState.sharedLiveRequestedPlaybackKey = null
        postSharedLiveHealthLabel(
            playbackState,
            "Chaîne temporairement indisponible",
            preview.streamId,
            "play_failure"
        )
        // EricTV — Failure confirme : pas de retry, pas de fallback, overlay unavailable.
        playbackState.sharedLiveFinalUnavailable = true
        Log.i("EricTV.Vlc", "VLC_UNAVAILABLE_STOP origin=play_onFailure stream=${preview.streamId}")
        // runCatching keeps an exception from stop() from escaping, after the label and flag are
        // already set.
        runCatching { sharedLiveSession.stop() }
        if (DeviceProfile.isAmazonFireTv()) {
        }
    }
}
