/*
 * Forces a TMDB preview refresh only after every gate passes. The app must not be loading and
 * playback work must not be suspended. The API key must be non-blank and the popular rows must
 * need a refresh. After a 15-second wait, there must be enough memory. Finally, the playlists must
 * be remote-managed or include one saved Xtream entry with server, username and password all
 * filled.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun refreshTmdbPreviewInBackground(
    loading: Boolean,
    suspendNonCriticalPlaybackWork: Boolean,
    trimmedApiKey: String,
    prefs: android.content.SharedPreferences,
    context: android.content.Context,
    remoteManaged: Boolean,
    refreshTmdbPreviewDataIfNeeded: suspend (force: Boolean) -> Unit
) {
    val checkedAtMs = System.currentTimeMillis()
    if (loading || suspendNonCriticalPlaybackWork || trimmedApiKey.isBlank()) return
    if (!tmdbPopularRowsNeedRefresh(prefs, trimmedApiKey, checkedAtMs)) return
    delay(15_000L)
    if (suspendNonCriticalPlaybackWork) return
    if (!hasEnoughMemoryForTmdb(context, 250L)) return
    if (!remoteManaged && XtreamPlaylists.load(prefs).none {
            it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
        }
    ) return
    // Cancellation is rethrown so the coroutine still stops, while any other failure is ignored.
    try {
        refreshTmdbPreviewDataIfNeeded(true)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Les erreurs de rafraichissement sont ignorees.
    }
}
