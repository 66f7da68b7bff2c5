/*
 * Runs a full login and catalog sync for one playlist and turns the outcome into a user-facing
 * message, or null on success. It checks the playlist fields, builds an XtreamApi and a
 * per-playlist XtreamRepository, and hands both to the injected sync function. Only a sync with no
 * error marks startup sync done for that playlist id and refreshes the TMDB preview data.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

internal class AppRootXtreamPlaylistDataSync(
    private val context: Context,
    private val fullLoginAndSync: suspend (XtreamApi, XtreamRepository, String) -> StartupSyncResult,
    private val markStartupSyncCompleted: (String) -> Unit,
    private val refreshTmdbPreviewDataIfNeeded: suspend (Boolean) -> Unit
) {
    suspend fun syncActivePlaylistData(target: XtreamPlaylist): String? {
        if (target.id.isBlank() || target.server.isBlank() || target.username.isBlank() || target.password.isBlank()) {
            return "Configuration incomplète pour cet abonnement."
        }

        val api = XtreamApi(
            baseUrl = target.server,
            username = target.username,
            password = target.password,
            userAgent = target.userAgent.orEmpty()
        )
        if (!api.isValidCreds()) {
            return "Configuration incomplète pour cet abonnement."
        }

        val repo = XtreamRepository(context, target.id)
        val result = fullLoginAndSync(api, repo, target.id)
        // Only the first error is reported, in the order fatal, films, series; e.g. a VOD and a
        // series failure together yield only the "Films : ..." message.
        val errorMessage = when {
            result.fatalError != null -> result.fatalError
            result.vodError != null -> "Films : ${result.vodError}"
            result.seriesError != null -> "Séries : ${result.seriesError}"
            else -> null
        }
        if (errorMessage == null) {
            markStartupSyncCompleted(target.id)
            refreshTmdbPreviewDataIfNeeded(true)
        }
        return errorMessage
    }
}
