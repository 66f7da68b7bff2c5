/*
 * Wraps syncPlaylistData for one playlist as a suspend function of an unused CoroutineScope, so
 * callers get a pair rather than an exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class RestoreAutoAfterLoginOutcome(
    private val syncPlaylistData: suspend (XtreamPlaylist) -> String,
    private val target: XtreamPlaylist
) : suspend (CoroutineScope) -> Pair<Boolean, String> {
    /**
     * Success yields true with the returned text; failure yields true with the error message
     * trimmed, or a fixed fallback if it is missing or blank.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String> = runCatching {
            syncPlaylistData(target)
        }.fold(
            onSuccess = { true to it },
            onFailure = { error ->
                true to (error.message?.trim()?.takeIf { msg -> msg.isNotBlank() }
                    ?: "Chargement impossible avant restauration.")
            }
        )
}
