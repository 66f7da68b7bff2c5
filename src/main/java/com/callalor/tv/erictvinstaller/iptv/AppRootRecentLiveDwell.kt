package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long a live channel must stay on screen before it counts among the last channels. */
internal const val RECENT_LIVE_DWELL_MS = 5_000L

private val pendingRecentLive = AtomicReference<Job?>(null)

/**
 * Puts [streamId] at the head of the profile's last channels ("Dernières chaînes") once it has
 * played [RECENT_LIVE_DWELL_MS] in a row; a channel zapped through sooner is not kept.
 */
internal fun appRootScheduleRecentLiveAfterDwell(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    profileId: String,
    playlistId: String,
    playingState: MutableState<PlayingItem?>,
    streamId: Int,
) {
    pendingRecentLive.getAndSet(null)?.cancel()
    pendingRecentLive.set(scope.launch {
        delay(RECENT_LIVE_DWELL_MS)
        val playing = playingState.value
        if (playing?.contentType == "LIVE" && playing.contentId == streamId) {
            RecentlyPlayedStore.push(prefs, profileId, ContentType.LIVE, streamId, playlistId)
        }
    })
}
