package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved subscriptions ("playlists"): a JSON array under `xtream_profiles_json`, one object per
 * playlist with the fields of [XtreamPlaylist]; the active one's id is `xtream_active_profile_id`.
 */
object XtreamPlaylists {
    private const val KEY_PLAYLISTS = "xtream_profiles_json"
    private const val KEY_ACTIVE = "xtream_active_profile_id"

    fun load(prefs: SharedPreferences): List<XtreamPlaylist> = parsePlaylistsJson(prefs.getString(KEY_PLAYLISTS, null))

    /** Entries without an id or a server are skipped; unreadable text gives an empty list. */
    fun parsePlaylistsJson(raw: String?): List<XtreamPlaylist> {
        val array = runCatching { JSONArray(raw ?: return emptyList()) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val id = o.text("id") ?: return@mapNotNull null
            val server = o.text("server") ?: return@mapNotNull null
            XtreamPlaylist(
                id = id,
                profileId = o.text("profileId").orEmpty(),
                name = o.text("name") ?: id,
                rawName = o.text("rawName").orEmpty(),
                server = server,
                username = o.text("username").orEmpty(),
                password = o.optString("password"),
                userAgent = o.text("userAgent"),
                startAtMs = o.long("startAtMs"),
                expiresAtMs = o.long("expiresAtMs"),
                active = o.optBoolean("active", true),
                travelMode = if (o.has("travelMode") && !o.isNull("travelMode")) o.optBoolean("travelMode") else null,
                travelModeAtMs = o.long("travelModeAtMs"),
                travelCountry = o.text("travelCountry")
            )
        }
    }

    fun setActive(prefs: SharedPreferences, playlistId: String) {
        prefs.edit().putString(KEY_ACTIVE, playlistId.trim()).apply()
    }

    /** The saved playlists and the active id, kept pointing at a saved playlist (first one, or "" when none). */
    fun ensureMigrated(prefs: SharedPreferences): Pair<String, List<XtreamPlaylist>> {
        val playlists = load(prefs)
        val stored = prefs.getString(KEY_ACTIVE, null)?.trim().orEmpty()
        val active = stored.takeIf { id -> playlists.any { it.id == id } } ?: playlists.firstOrNull()?.id.orEmpty()
        if (active != stored) setActive(prefs, active)
        return active to playlists
    }

    /** Copies the active playlist's user agent to the single-playlist key PlaylistStore reads. */
    fun applyActiveToLegacyKeys(prefs: SharedPreferences, playlist: XtreamPlaylist) {
        prefs.edit().putString("user_agent", playlist.userAgent).apply()
    }

    /** Records the travel mode the account server accepted; other fields of the entry stay as saved. */
    fun setTravelMode(prefs: SharedPreferences, playlistId: String, enabled: Boolean, atMs: Long?) {
        val array = runCatching { JSONArray(prefs.getString(KEY_PLAYLISTS, null) ?: return) }.getOrNull() ?: return
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            if (o.optString("id").trim() == playlistId) o.put("travelMode", enabled).put("travelModeAtMs", atMs ?: JSONObject.NULL)
        }
        prefs.edit().putString(KEY_PLAYLISTS, array.toString()).apply()
    }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

    private fun JSONObject.long(key: String): Long? = if (isNull(key)) null else optLong(key).takeIf { it > 0L }
}
