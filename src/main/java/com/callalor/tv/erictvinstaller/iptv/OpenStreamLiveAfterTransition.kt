/*
 * After a short pause, opens a live stream fullscreen unless a newer surface transition has
 * started, then briefly guards input and zapping.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay

internal suspend fun openStreamLiveAfterTransition(controller: AppRootLiveActionController, surfaceTransitionToken: Int, stream: XtreamStream) {
    try {
        // Waits 140 ms before the token check, so a transition started meanwhile takes precedence.
        delay(140L)
        // Une transition plus récente a pris la main : on n'ouvre rien.
        if (controller.playbackState.tvSurfaceTransitionGeneration != surfaceTransitionToken) return

        controller.forceFreshSharedLiveSessionForReturnToLive()
        controller.playbackState.tvExternalSurfaceReleaseInProgress = false
        controller.zapFullscreenToChannel(stream)
        // Both guards end 2,500 ms from now; at a time of 10,000 they end at 12,500.
        val targetWatchUntilMs = System.currentTimeMillis() + 2_500L
        controller.playbackState.returnToLiveInputGuardUntilMs = targetWatchUntilMs
        controller.playbackState.liveFullscreenPreviousZapLockUntilMs = targetWatchUntilMs
    } finally {
        if (controller.playbackState.tvSurfaceTransitionGeneration == surfaceTransitionToken) {
            controller.playbackState.tvExternalSurfaceReleaseInProgress = false
        }
        controller.playbackState.returningToLiveFullscreen = false
    }
}
