package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/** Enregistrement des réglages : abonnement saisi à la main, validé par le serveur, devenu actif. */
internal class AppRootSettingsPersistenceActions(
    private val prefs: SharedPreferences,
    private val serverState: AppRootServerState,
    private val playlistsState: MutableState<List<XtreamPlaylist>>,
    private val activePlaylistIdState: MutableState<String>,
) {
    /**
     * Saves the manual server settings as a new playlist (in the list [XtreamPlaylists] reads) and
     * makes it active; answers its id, or null when the settings are incomplete.
     */
    fun createValidatedManualPlaylist(expiresAtMs: Long?): String? {
        val server = serverState.serverUrl.trim()
        val username = serverState.username.trim()
        val password = serverState.password
        if (server.isBlank() || username.isBlank() || password.isBlank()) return null
        val id = "manual_${System.currentTimeMillis()}"
        val entry = JSONObject()
            .put("id", id)
            .put("name", serverState.playlistName.trim().ifBlank { "Abonnement" })
            .put("server", server)
            .put("username", username)
            .put("password", password)
            .put("userAgent", serverState.userAgent.trim().ifBlank { JSONObject.NULL })
            .put("startAtMs", System.currentTimeMillis())
            .put("expiresAtMs", expiresAtMs ?: JSONObject.NULL)
        val array = runCatching { JSONArray(prefs.getString("xtream_profiles_json", null) ?: "[]") }.getOrDefault(JSONArray())
        prefs.edit().putString("xtream_profiles_json", array.put(entry).toString()).apply()
        XtreamPlaylists.setActive(prefs, id)
        playlistsState.value = XtreamPlaylists.load(prefs)
        activePlaylistIdState.value = id
        return id
    }
}
