package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.XtreamPlaylist
import com.callalor.tv.erictvinstaller.iptv.XtreamPlaylists

/**
 * Cache du profil playlist actif. On ne re-parse que si `xtream_profiles_json`
 * ou l'id actif a changé (comparaison `===` d'abord, puis égalité de contenu).
 */
internal class ActivePlaylistCache(
    private val loader: (SharedPreferences) -> List<XtreamPlaylist> = XtreamPlaylists::load,
) {
    private var primed = false
    private var rawRef: String? = null
    private var activeId: String = ""
    private var cached: XtreamPlaylist? = null

    @Synchronized
    fun active(prefs: SharedPreferences): XtreamPlaylist? {
        // A blank id clears every field, so the next non-blank id always reloads.
        val id = prefs.getString("xtream_active_profile_id", null)?.trim().orEmpty()
        if (id.isBlank()) {
            invalidateLocked()
            return null
        }
        val raw = prefs.getString("xtream_profiles_json", null)
        // A hit needs a previous load, the same id and the same raw text. `===` is the cheap path,
        // and the length check runs before the full comparison. Two nulls match only through
        // `===`.
        val rawUnchanged = primed &&
            id == activeId &&
            (raw === rawRef || (raw != null && rawRef != null && raw.length == rawRef!!.length && raw == rawRef))
        if (!rawUnchanged) {
            // Null when no profile has this id. That null stays cached until the id or the raw
            // text changes.
            cached = loader(prefs).firstOrNull { it.id == id }
            primed = true
            rawRef = raw
            activeId = id
        } else {
            // Conserve la dernière instance lue pour que le prochain contrôle passe par `===`.
            rawRef = raw
        }
        return cached
    }

    @Synchronized
    fun invalidate() = invalidateLocked()

    private fun invalidateLocked() {
        primed = false
        rawRef = null
        activeId = ""
        cached = null
    }

    companion object {
        val shared = ActivePlaylistCache()
    }
}
