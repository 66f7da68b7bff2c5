/*
 * Keeps a shared MutableState of XtreamApi in line with the current credentials.
 * readyXtreamApiOrNull reuses the stored instance while it matches serverState, and otherwise
 * builds and stores a new one. installXtreamApiForPlaylist replaces it using a playlist's
 * credentials. A new instance is stored only when isValidCreds passes, so invalid credentials
 * leave the previous value in place.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState

class AppRootXtreamConnection(
    private val context: Context,
    private val serverState: AppRootServerState,
    private val apiState: MutableState<XtreamApi?>
) {
    fun buildApiOrNull(): XtreamApi? {
        val api = XtreamApi(
            serverState.serverUrl,
            serverState.username,
            serverState.password,
            serverState.userAgent
        )
        return api.takeIf { it.isValidCreds() }
    }

    fun readyXtreamApiOrNull(origin: String): XtreamApi? {
        val existing = apiState.value
        val matchesCurrentCredentials = existing?.matchesCredentials(
            serverState.serverUrl,
            serverState.username,
            serverState.password,
            serverState.userAgent
        ) == true

        return if (matchesCurrentCredentials) {
            existing
        } else {
            buildApiOrNull()?.also { apiState.value = it }
        }
    }

    fun installXtreamApiForPlaylist(playlist: XtreamPlaylist, origin: String): XtreamApi? {
        // A null playlist user agent is passed as an empty string.
        val api = XtreamApi(
            playlist.server,
            playlist.username,
            playlist.password,
            playlist.userAgent.orEmpty()
        )
        return api.takeIf { it.isValidCreds() }?.also { apiState.value = it }
    }
}
