/*
 * Keeps a newest-first list of recently played ids in SharedPreferences as a JSON array, with one
 * list per profile, content type and optional playlist. Each change reads the stored list through
 * getItems, edits it in memory and writes the whole array back through saveItems under the key
 * that key builds. getItems also accepts bare numeric entries and entries without a positive
 * timestamp, giving them synthetic times so that they still load in their stored order.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RecentlyPlayedStore {

    /**
     * The cap is applied only when saving, so reading never trims the list.
     */
    private const val MAX_ITEMS = 50

    // Par playlist : chaque catalogue garde un historique distinct.
    // Playlist nulle ou vide = clé sans suffixe de playlist.
    private fun key(
        profileId: String?,
        type: ContentType,
        playlistId: String? = null
    ): String {
        // A null or blank profile becomes "default". For example, a type named MOVIE with no
        // playlist gives "recent_movie_default", and with playlist "p1" it gives
        // "recent_movie_default_p1".
        val safeProfile = profileId?.trim().orEmpty().ifBlank { "default" }
        val safePlaylist = playlistId?.trim().orEmpty()
        return if (safePlaylist.isBlank()) {
            "recent_${type.name.lowercase()}_$safeProfile"
        } else {
            "recent_${type.name.lowercase()}_${safeProfile}_$safePlaylist"
        }
    }

    fun getItems(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        playlistId: String? = null
    ): List<RecentlyPlayedItem> {
        val raw = prefs.getString(key(profileId, type, playlistId), null)
        // A missing or blank value returns an empty list without parsing.
        if (raw.isNullOrBlank()) return emptyList()

        // Malformed JSON returns an empty list instead of throwing, and the next push overwrites
        // it.
        return runCatching {
            val arr = JSONArray(raw)
            // One clock reading is used for the whole read, so synthetic times fall by one second
            // per index (i=2 gives fallback-2000) and keep the stored order newest first.
            val fallback = System.currentTimeMillis()
            buildList {
                for (i in 0 until arr.length()) {
                    val entry = arr.opt(i)
                    val item = when (entry) {
                        is JSONObject -> {
                            val id = entry.optInt("id", -1)
                            // A missing, zero or negative "at" is replaced by the synthetic time.
                            val playedAtMs = entry.optLong("at", 0L).takeIf { it > 0L }
                                ?: (fallback - (i * 1000L))
                            // Ids of zero or less are dropped, including the -1 default for a
                            // missing "id".
                            if (id > 0) RecentlyPlayedItem(id = id, playedAtMs = playedAtMs) else null
                        }
                        is Number -> {
                            val id = entry.toInt()
                            if (id > 0) RecentlyPlayedItem(id = id, playedAtMs = fallback - (i * 1000L)) else null
                        }
                        else -> {
                            // Other entries, such as numeric strings, go through optInt, and
                            // anything it cannot read gives -1 and is skipped.
                            val id = arr.optInt(i, -1)
                            if (id > 0) RecentlyPlayedItem(id = id, playedAtMs = fallback - (i * 1000L)) else null
                        }
                    }
                    if (item != null) add(item)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun getIds(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        playlistId: String? = null
    ): List<Int> {
        return getItems(prefs, profileId, type, playlistId).map { it.id }
    }

    private fun saveItems(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        items: List<RecentlyPlayedItem>,
        playlistId: String? = null
    ) {
        val arr = JSONArray()
        // Because push inserts at index 0, the oldest entries beyond the cap are the ones dropped.
        items.take(MAX_ITEMS).forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("at", item.playedAtMs)
                }
            )
        }
        prefs.edit().putString(key(profileId, type, playlistId), arr.toString()).apply()
    }

    fun push(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        id: Int,
        playlistId: String? = null
    ) {
        if (id <= 0) return
        // An earlier entry for the same id is removed before inserting at the front, so a replayed
        // item moves to the top and ids stay unique: [5,3,9] with push 3 becomes [3,5,9].
        val current = getItems(prefs, profileId, type, playlistId).filterNot { it.id == id }.toMutableList()
        current.add(0, RecentlyPlayedItem(id = id, playedAtMs = System.currentTimeMillis()))
        saveItems(prefs, profileId, type, current, playlistId)
    }

    fun remove(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        id: Int,
        playlistId: String? = null
    ) {
        if (id <= 0) return
        val updated = getItems(prefs, profileId, type, playlistId).filterNot { it.id == id }
        // Writing back also converts legacy entries to the object form.
        saveItems(prefs, profileId, type, updated, playlistId)
    }

    fun clear(
        prefs: SharedPreferences,
        profileId: String?,
        type: ContentType,
        playlistId: String? = null
    ) {
        // The key is deleted entirely, so getItems then returns an empty list.
        prefs.edit().remove(key(profileId, type, playlistId)).apply()
    }
}
