/*
 * Resets the shared live player's UI state using one of several profiles, each clearing a
 * different set of fields on AppRootPlaybackUiState. Every profile drops the current and requested
 * playback keys, the first-frame flag and the buffering display. Profiles differ in whether they
 * bump the play request token, cancel the play and recovery jobs, zero the retry counters and
 * restart the stall watchdog. They also differ in the status label and the final-unavailable flag
 * they leave behind.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Mutates the receiver in place. The optional preview defaults to null, and only COMPETING_CLEAR
 * reads it; with null, lastLiveStreamId keeps its previous value.
 */
internal fun AppRootPlaybackUiState.resetSharedLivePlaybackUiState(
    profile: SharedLiveResetProfile,
    currentLivePreview: LivePreviewState? = null
) {
    when (profile) {
        // Does not touch sharedLiveRecoveryJob, sharedLiveRetryAttempt or the first-frame retry
        // fields, so those carry over into the next attempt. The label shows a loading text
        // instead of null.
        SharedLiveResetProfile.SWAP_RECOVERY -> {
            sharedLivePlayRequestToken = sharedLivePlayRequestToken + 1
            sharedLivePlayJob?.cancel()
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = "Chargement..."
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveSurfaceAttachGeneration = 0
            sharedLivePausedForTimeshift = false
            sharedLiveStoppedRecoveryAttempt = 0
            sharedLiveStoppedRecoveryAtMs = 0L
        }
        // Like SWAP_RECOVERY, but it also cancels the recovery job and zeroes the general and
        // first-frame retry state, so the returning stream starts with fresh counters.
        SharedLiveResetProfile.SWAP_RETURN -> {
            sharedLivePlayRequestToken = sharedLivePlayRequestToken + 1
            sharedLivePlayJob?.cancel()
            sharedLiveRecoveryJob?.cancel()
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = "Chargement..."
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
            sharedLiveSurfaceAttachGeneration = 0
            sharedLivePausedForTimeshift = false
            sharedLiveStoppedRecoveryAttempt = 0
            sharedLiveStoppedRecoveryAtMs = 0L
        }
        // The only profile that records the stream, hides the preview for fullscreen and resets
        // the stall watchdog as well as the user pause. It cancels both jobs before bumping the
        // token and leaves the label null.
        SharedLiveResetProfile.COMPETING_CLEAR -> {
            if (currentLivePreview != null) {
                lastLiveStreamId = currentLivePreview.streamId
            }
            sharedLivePlayJob?.cancel()
            sharedLiveRecoveryJob?.cancel()
            sharedLivePlayRequestToken = sharedLivePlayRequestToken + 1
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = null
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
            resetSharedLiveStallWatchdog()
            sharedLiveSurfaceAttachGeneration = 0
            sharedLivePausedForTimeshift = false
            clearSharedLiveUserPause()
            // Set to true here whatever its previous value; no other profile assigns it.
            livePreviewHiddenByFullscreen = true
            sharedLiveStoppedRecoveryAttempt = 0
            sharedLiveStoppedRecoveryAtMs = 0L
        }
        // Neither bumps the token nor cancels a job, so the play and recovery jobs keep their
        // state while counters, stall watchdog and surface generation are zeroed.
        // WARM_PAUSE_EXPIRE makes exactly the same assignments.
        SharedLiveResetProfile.KEEP_ACTIVE_TEARDOWN -> {
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = null
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
            resetSharedLiveStallWatchdog()
            sharedLiveSurfaceAttachGeneration = 0
            sharedLiveStoppedRecoveryAttempt = 0
            sharedLiveStoppedRecoveryAtMs = 0L
        }
        // Marks the content as finally unavailable with a fixed incompatibility label, without
        // bumping the token or cancelling jobs. Surface generation and stopped-recovery fields
        // keep their values.
        SharedLiveResetProfile.UHD_BLOCK_LIFECYCLE -> {
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = true
            sharedLiveStatusLabel = "Ce contenu 4K/UHD n'est pas compatible avec cet appareil."
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
            resetSharedLiveStallWatchdog()
        }
        // Same unavailable outcome as UHD_BLOCK_LIFECYCLE, but it also clears the user pause,
        // bumps the token and cancels both jobs. It skips the stall watchdog reset.
        SharedLiveResetProfile.UHD_BLOCK_ACTIONS -> {
            clearSharedLiveUserPause()
            sharedLivePlayRequestToken = sharedLivePlayRequestToken + 1
            sharedLivePlayJob?.cancel()
            sharedLiveRecoveryJob?.cancel()
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = true
            sharedLiveStatusLabel = "Ce contenu 4K/UHD n'est pas compatible avec cet appareil."
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
        }
        // The lightest profile: only the keys, the flags, the label and the buffering display are
        // cleared, so every retry counter, the token and both jobs keep their values.
        SharedLiveResetProfile.BACKGROUND -> {
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = null
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
        }
        SharedLiveResetProfile.WARM_PAUSE_EXPIRE -> {
            sharedLivePlaybackKey = null
            sharedLiveRequestedPlaybackKey = null
            sharedLiveRenderedFirstFrame = false
            sharedLiveFinalUnavailable = false
            sharedLiveStatusLabel = null
            sharedLiveBufferedPercent = 0
            sharedLiveBufferingZeroActive = false
            sharedLiveRetryAttempt = 0
            sharedLiveUnderrunRetryAttempt = 0
            sharedLiveFirstFrameRetryAttempt = 0
            sharedLiveFirstFrameRetryKey = null
            sharedLiveFirstFrameWatchdogToken = 0
            resetSharedLiveStallWatchdog()
            sharedLiveSurfaceAttachGeneration = 0
            sharedLiveStoppedRecoveryAttempt = 0
            sharedLiveStoppedRecoveryAtMs = 0L
        }
    }
}

/** Oublie la progression observée et les tours de stall consommés : le chien de garde repart de zéro. */
internal fun AppRootPlaybackUiState.resetSharedLiveStallWatchdog() {
    sharedLiveLastProgressAtMs = 0L
    // Set to -1 rather than 0, which keeps the reset marker distinct from a real observed time of
    // 0 ms.
    sharedLiveLastObservedTimeMs = -1L
    // The stream id is cleared together with the attempt count, so consumed stall retries are not
    // tied to any stream afterwards.
    sharedLiveStallRetryAttempt = 0
    sharedLiveStallRetryStreamId = null
}
