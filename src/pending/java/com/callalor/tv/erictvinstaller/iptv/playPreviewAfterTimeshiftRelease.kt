/*
 * Switches the TV section from a minimized replay back to a live preview of st. When wasReplayMini
 * is set, it makes up to two attempts to release the REPLAY and LIVE VLC sessions, and shows the
 * return-to-live wait overlay after a failed attempt. Otherwise it only pauses for 220 ms. It
 * aborts when the surface transition generation has changed, or when the section is no longer
 * attached, in the foreground and idle, clearing its release flags on that abort. On success it
 * ends the replay surface transition, forces a fresh shared live session, and starts the preview.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun playPreviewAfterTimeshiftRelease(
    wasReplayMini: Boolean,
    playbackState: AppRootPlaybackUiState,
    surfaceTransitionToken: Int,
    uiState: AppRootUiState,
    replaySurfaceTransitionToken: Long?,
    st: XtreamStream,
    liveReturnCategoryId: Int?,
    tvSectionAttachedState: MutableState<Boolean>,
    playing: MutableState<PlayingItem?>,
    onForceFreshSharedLiveSessionForReturnToLive: (String) -> Unit,
    onStartLivePreview: (XtreamStream, Boolean, Boolean, Int?) -> Unit,
) {
    // Without a replay mini there is nothing to release, so the release counts as confirmed from
    // the start.
    var releaseConfirmed = !wasReplayMini
    // This records whether this call showed the wait overlay, so that an abort hides the overlay
    // only in that case.
    var returnWaitShown = false
    try {
        if (wasReplayMini) {
            // Jusqu'à deux tentatives de libération des sessions VLC
            var attempts = 0
            // The loop stops at the first confirmed release or after the second attempt. Two
            // failures leave releaseConfirmed false and lead to a forced end of the transition.
            while (!releaseConfirmed && attempts < 2) {
                attempts++
                releaseConfirmed = releaseActiveVlcSessionsAndAwaitTeardown(setOf("REPLAY", "LIVE"), 4000L)
                // A newer surface transition owns the state now, so this returns without touching
                // flags. The finally block still ends the replay transition if the release was
                // confirmed.
                if (playbackState.tvSurfaceTransitionGeneration != surfaceTransitionToken) return
                // Continuing requires the section to be attached, the app to be in the foreground,
                // no replay channel to be set, and nothing to be playing. Otherwise the call logs
                // and unwinds.
                if (!(tvSectionAttachedState.value && playbackState.appPlaybackInForeground && playbackState.tvReplayChannel == null && playing.value == null)) {
                    Log.i("NovaTV.Vlc", "VLC_OK_CONTINUATION_ABORT step=barriere stream=${st.id} tvAttached=${tvSectionAttachedState.value} playingNull=${playing.value == null} replay=${playbackState.tvReplayChannel != null} foreground=${playbackState.appPlaybackInForeground}")
                    if (!releaseConfirmed) {
                        // An unconfirmed release never reaches the normal end call, so the
                        // transition is force-ended here.
                        replaySurfaceTransitionToken?.let { forceEndReplayToLiveVlcSurfaceTransition(it) }
                    }
                    playbackState.tvExternalSurfaceReleaseInProgress = false
                    playbackState.replayReturnLiveSurfaceReleaseInProgress = false
                    // The preview stays hidden when something else has taken over playback.
                    if (playing.value == null) {
                        playbackState.livePreviewHiddenByFullscreen = false
                    }
                    if (returnWaitShown) {
                        uiState.returnToLiveWaitVisible = false
                    }
                    return
                }
                // After the first failed attempt, the wait overlay is shown once and stays up
                // through the retry.
                if (!releaseConfirmed && !returnWaitShown) {
                    returnWaitShown = true
                    uiState.returnToLiveWaitVisible = true
                }
            }
        } else {
            // With no replay to release, a fixed 220 ms pause replaces the teardown wait.
            delay(220)
            releaseConfirmed = true
        }
        // The same checks are repeated after the wait, because the generation or the section state
        // can change while suspended.
        if (playbackState.tvSurfaceTransitionGeneration != surfaceTransitionToken) return
        if (!(tvSectionAttachedState.value && playbackState.appPlaybackInForeground && playbackState.tvReplayChannel == null && playing.value == null)) {
            Log.i("NovaTV.Vlc", "VLC_OK_CONTINUATION_ABORT step=apres_teardown stream=${st.id} tvAttached=${tvSectionAttachedState.value} playingNull=${playing.value == null} replay=${playbackState.tvReplayChannel != null} foreground=${playbackState.appPlaybackInForeground}")
            if (!releaseConfirmed) {
                replaySurfaceTransitionToken?.let { forceEndReplayToLiveVlcSurfaceTransition(it) }
            }
            playbackState.tvExternalSurfaceReleaseInProgress = false
            playbackState.replayReturnLiveSurfaceReleaseInProgress = false
            if (playing.value == null) {
                playbackState.livePreviewHiddenByFullscreen = false
            }
            if (returnWaitShown) {
                uiState.returnToLiveWaitVisible = false
            }
            return
        }
        // The transition ends normally when the release was confirmed, and is force-ended after
        // two failed attempts.
        if (releaseConfirmed) {
            replaySurfaceTransitionToken?.let { endReplayToLiveVlcSurfaceTransition(it) }
        } else {
            replaySurfaceTransitionToken?.let { forceEndReplayToLiveVlcSurfaceTransition(it) }
        }
        // A fresh shared live session is forced and the release flags are cleared before the
        // preview starts.
        forceFreshSharedLiveSessionForReturnToLive(onForceFreshSharedLiveSessionForReturnToLive)
        playbackState.tvExternalSurfaceReleaseInProgress = false
        playbackState.livePreviewHiddenByFullscreen = false
        playbackState.replayReturnLiveSurfaceReleaseInProgress = false
        startLivePreview(
            onStartLivePreview,
            st,
            true,
            true,
            liveReturnCategoryId
        )
    } finally {
        // This runs on every exit, including early returns and exceptions. A confirmed release
        // always ends the replay transition.
        if (releaseConfirmed) {
            replaySurfaceTransitionToken?.let { endReplayToLiveVlcSurfaceTransition(it) }
        }
        // Flags are cleared here only while this call's generation is still current, so a newer
        // transition's flags are left alone.
        if (releaseConfirmed &&
            playbackState.tvSurfaceTransitionGeneration == surfaceTransitionToken
        ) {
            playbackState.tvExternalSurfaceReleaseInProgress = false
            playbackState.replayReturnLiveSurfaceReleaseInProgress = false
        }
    }
}
