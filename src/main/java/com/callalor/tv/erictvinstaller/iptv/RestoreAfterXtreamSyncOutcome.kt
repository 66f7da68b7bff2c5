/*
 * Runs syncPlaylistData on the target playlist, turning any thrown error into a result pair
 * instead of letting it propagate.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class RestoreAfterXtreamSyncOutcome(
    private val syncPlaylistData: suspend (XtreamPlaylist) -> String,
    private val targetPlaylist: XtreamPlaylist
) : suspend (CoroutineScope) -> Pair<Boolean, String> {
    /**
     * The first element is true in both branches; the second is the sync text, the trimmed error
     * message, or a fixed fallback when that message is null or blank.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, String> = runCatching {
            syncPlaylistData(targetPlaylist)
        }.fold(
            onSuccess = { true to it },
            onFailure = { error ->
                true to (error.message?.trim()?.takeIf { msg -> msg.isNotBlank() }
                    ?: "Chargement impossible avant restauration.")
            }
        )
}
