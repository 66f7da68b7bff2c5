package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.sync.withLock

// Artwork lookups are resolved one at a time through the shared replay mutex.
suspend fun loadEpgGridArtwork(
    prefs: SharedPreferences,
    apiKey: String,
    channel: XtreamStream,
    program: XtreamCatchupProgram
): ReplayArtworkUi = replayArtworkResolveMutex.withLock {
    // The lock spans the whole resolve, so callers queue even when they want artwork for different
    // programs.
    resolveReplayArtwork(prefs, apiKey, channel, program)
}
