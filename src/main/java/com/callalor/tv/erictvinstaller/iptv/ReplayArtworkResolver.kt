package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.sync.withLock

/**
 * Sérialise la résolution des artworks replay via un mutex partagé.
 */
internal suspend fun resolveReplayArtworkLocked(
    prefs: SharedPreferences,
    tmdbApiKey: String,
    channel: XtreamStream,
    program: XtreamCatchupProgram,
): ReplayArtworkUi {
    // Only one artwork resolution runs at a time, and returning from inside withLock still
    // releases the mutex.
    replayArtworkResolveMutex.withLock {
        return resolveReplayArtwork(prefs, tmdbApiKey.trim(), channel, program)
    }
}
