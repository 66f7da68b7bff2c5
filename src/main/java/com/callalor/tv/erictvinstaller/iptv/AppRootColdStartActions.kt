/*
 * Suspends non-critical cold-start work until a delay, measured from the app launch timestamp, has
 * passed. It can optionally publish a label and a progress fraction to the UI state while it
 * waits, and it always clears them when it finishes.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay

internal class AppRootColdStartActions(
    private val appLaunchElapsedRealtimeMs: Long,
    private val uiState: AppRootUiState,
) {
    suspend fun awaitColdStartNonCriticalDelay(
        extraDelayMs: Long = 0L,
        showOverlay: Boolean = false,
        overlayLabel: String = "Preparation en cours",
    ) {
        val baseDelayMs = startupNonCriticalDelayMs()
        // A base delay of zero or less turns off the wait completely, even if extraDelayMs is
        // positive.
        if (baseDelayMs <= 0L) return
        // A negative extra delay is clamped to zero, so it can never shorten the base delay.
        val delayMs = baseDelayMs + extraDelayMs.coerceAtLeast(0L)
        var remainingMs = remainingColdStartDelayMs(appLaunchElapsedRealtimeMs, delayMs)
        if (remainingMs <= 0L) return
        if (!showOverlay) {
            delay(remainingMs)
            return
        }
        try {
            while (remainingMs > 0L) {
                // For example, with delayMs of 1000 and 400 ms left, progress is 0.6.
                val progress = ((delayMs - remainingMs).toFloat() / delayMs.toFloat()).coerceIn(0f, 1f)
                uiState.startupDelayOverlay = Pair(overlayLabel, progress)
                delay(120L)
                remainingMs = remainingColdStartDelayMs(appLaunchElapsedRealtimeMs, delayMs)
            }
            uiState.startupDelayOverlay = Pair(overlayLabel, 1f)
        } finally {
            uiState.startupDelayOverlay = null
        }
    }
}
