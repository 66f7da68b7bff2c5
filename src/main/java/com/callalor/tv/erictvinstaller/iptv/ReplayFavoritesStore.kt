/*
 * Persists replay favorites and the last-watched replay for each profile as JSON strings in
 * SharedPreferences. Each profile has its own preference key, and a null profile maps to a shared
 * default slot. Reads parse the whole stored array or object, and any parse failure gives an empty
 * list or null. Writes replace the whole stored value. toggle and removeUnavailable both load the
 * full list through getAll and write it back through saveAll.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ReplayFavoritesStore {
    private const val PREFIX = "replay_favorites_v1"
    private const val LAST_PREFIX = "replay_last_watched_v1"

    /**
     * The key is the prefix, a colon and the profile id; for example, profile "p1" gives
     * "replay_favorites_v1:p1".
     */
    private fun key(profileId: String?): String = "$PREFIX:${profileId ?: "default"}"
    private fun lastKey(profileId: String?): String = "$LAST_PREFIX:${profileId ?: "default"}"

    fun getAll(prefs: SharedPreferences, profileId: String?): List<ReplayFavoriteItem> {
        // A missing or blank value returns an empty list without parsing.
        val raw = prefs.getString(key(profileId), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Malformed JSON makes the whole result empty, not a partial list.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, and absent fields become empty
                    // strings or 0 through the opt getters.
                    val obj = arr.optJSONObject(i) ?: continue
                    add(
                        ReplayFavoriteItem(
                            key = obj.optString("key"),
                            channelId = obj.optString("channelId"),
                            title = obj.optString("title"),
                            startMs = obj.optLong("startMs"),
                            stopMs = obj.optLong("stopMs"),
                            addedAtMs = obj.optLong("addedAtMs")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun isFavorite(prefs: SharedPreferences, profileId: String?, replayKey: String): Boolean =
        getAll(prefs, profileId).any { it.key == replayKey }

    /**
     * Returns the new state: true when the item was added, false when an entry with the same key
     * was removed.
     */
    fun toggle(prefs: SharedPreferences, profileId: String?, item: ReplayFavoriteItem): Boolean {
        val list = getAll(prefs, profileId).toMutableList()
        // Only the key is compared, so a matching key removes the stored entry even if its other
        // fields differ.
        val index = list.indexOfFirst { it.key == item.key }
        val nowFavorite = if (index >= 0) {
            list.removeAt(index)
            false
        } else {
            // New favorites are inserted at the front, so toggle keeps the list newest first.
            list.add(0, item)
            true
        }
        saveAll(prefs, profileId, list)
        return nowFavorite
    }

    fun saveAll(prefs: SharedPreferences, profileId: String?, items: List<ReplayFavoriteItem>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("key", item.key)
                    put("channelId", item.channelId)
                    put("title", item.title)
                    put("startMs", item.startMs)
                    put("stopMs", item.stopMs)
                    put("addedAtMs", item.addedAtMs)
                }
            )
        }
        // The serialized list overwrites the previous value, and apply() writes it asynchronously.
        prefs.edit().putString(key(profileId), arr.toString()).apply()
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    fun getLastWatched(prefs: SharedPreferences, profileId: String?): LastReplayWatched? {
        val raw = prefs.getString(lastKey(profileId), null).orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val obj = JSONObject(raw)
            LastReplayWatched(
                key = obj.optString("key"),
                channelId = obj.optString("channelId"),
                title = obj.optString("title"),
                startMs = obj.optLong("startMs"),
                stopMs = obj.optLong("stopMs"),
                watchedAtMs = obj.optLong("watchedAtMs")
            )
        }.getOrNull()
    }

    fun setLastWatched(prefs: SharedPreferences, profileId: String?, item: LastReplayWatched) {
        val obj = JSONObject().apply {
            put("key", item.key)
            put("channelId", item.channelId)
            put("title", item.title)
            put("startMs", item.startMs)
            put("stopMs", item.stopMs)
            put("watchedAtMs", item.watchedAtMs)
        }
        prefs.edit().putString(lastKey(profileId), obj.toString()).apply()
    }

    /**
     * Keeps only the entries the predicate accepts and writes that list back even when nothing was
     * dropped. Returns the list in its stored order.
     */
    fun removeUnavailable(
        prefs: SharedPreferences,
        profileId: String?,
        isStillAvailable: (ReplayFavoriteItem) -> Boolean
    ): List<ReplayFavoriteItem> {
        val filtered = getAll(prefs, profileId).filter(isStillAvailable)
        saveAll(prefs, profileId, filtered)
        return filtered
    }
}
