/*
 * Reloads the playlist's EPG from disk on the IO dispatcher, then opens the stream fullscreen with
 * an EPG warmup perf action.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openLiveFullscreenFromStreamWarmup(
    controller: AppRootLiveActionController,
    playlistId: String,
    reason: String,
    stream: XtreamStream
) {
    val epgWarmupStartedAtMs = SystemClock.elapsedRealtime()
    withContext(Dispatchers.IO) {
        controller.xmlEpgStore.reloadFromDisk(playlistId)
    }
    // Starts only after the reload finishes, passing the caller's reason through unchanged.
    openLiveFullscreenNow(
        controller = controller,
        reason = reason,
        stream = stream,
        playlistId = playlistId,
        perfAction = "home_live_fullscreen_epg_warmup"
    )
}
