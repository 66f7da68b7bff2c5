/*
 * Sleep timer that waits the given minutes, stops background radio, clears the playing item if it
 * is radio or the radio section is shown, and posts a toast.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class RadioSleepTimerTask(
    private val durationMinutes: Int,
    private val actions: AppRootRadioPlaybackActions,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // For example, 30 minutes becomes 1,800,000 ms.
        delay(durationMinutes.toLong() * 60_000L)
        actions.stopRadioBackground()
        if (actions.playing?.contentType == "RADIO" || actions.section == Section.RADIO) {
            actions.playing = null
        }
        actions.uiState.toast = "Radio arrêtée (minuterie)"
    }
}
