package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Favoris « directs » TV et radio d'un profil, dans l'ordre de la liste : ids JSON sous
 * `fav_live_<profil>` ou `fav_radio_<profil>`.
 */
object TvRadioFavoritesStore {
    private fun key(profileId: String, type: ContentType): String =
        if (type == ContentType.RADIO) "fav_radio_$profileId" else "fav_live_$profileId"

    /** No preferences, or a missing or unparsable value, give an empty list; non-positive ids are dropped. */
    fun getIds(prefs: SharedPreferences?, profileId: String, type: ContentType): List<Int> {
        val raw = prefs?.getString(key(profileId, type), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.optInt(it, -1) }.filter { it > 0 }.distinct()
        }.getOrDefault(emptyList())
    }

    fun saveIds(prefs: SharedPreferences, profileId: String, type: ContentType, ids: List<Int>) {
        prefs.edit().putString(key(profileId, type), JSONArray(ids.distinct()).toString()).apply()
    }
}
