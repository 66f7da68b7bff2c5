package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Deletion marks (tombstones) of favourites and playback progress, per profile scope, so a
 * deletion made on one device is not undone by another device's older copy. Each scope is one JSON
 * entry in the given preferences; each key keeps the latest deletion time.
 */
object UserDataTombstoneStore {
    private const val KEY_PREFIX = "user_data_tombstones_v1_"
    private const val SCOPE_SEPARATOR = "__sub__"
    private val lock = Any()

    /** The scopes that have tombstones stored. */
    fun storedProfileIds(prefs: SharedPreferences): Set<String> =
        prefs.all.keys.filter { it.startsWith(KEY_PREFIX) }.map { it.removePrefix(KEY_PREFIX) }.filter { it.isNotBlank() }.toSet()

    /** Exactly what is stored under [scope]. */
    fun loadStoredScope(prefs: SharedPreferences, scope: String): UserDataTombstones =
        fromJson(prefs.getString(KEY_PREFIX + scope.trim(), null))

    /** The tombstones that apply to [scope]: its own and, for a subscription scope, its profile's favourites. */
    fun load(prefs: SharedPreferences, scope: String): UserDataTombstones {
        val own = loadStoredScope(prefs, scope)
        val profile = scope.trim().substringBefore(SCOPE_SEPARATOR)
        if (profile == scope.trim()) return own
        return merge(own, UserDataTombstones(favoriteKeys = loadStoredScope(prefs, profile).favoriteKeys))
    }

    fun mergeInto(prefs: SharedPreferences, scope: String, tombstones: UserDataTombstones) {
        synchronized(lock) { save(prefs, scope, merge(loadStoredScope(prefs, scope), tombstones)) }
    }

    fun markFavoriteDeleted(prefs: SharedPreferences, profileId: String, key: String, nowMs: Long = System.currentTimeMillis()) {
        mergeInto(prefs, profileId, UserDataTombstones(favoriteKeys = mapOf(key to nowMs), updatedAtMs = nowMs))
    }

    /** The favourite is back: its deletion mark goes. */
    fun clearFavoriteDeleted(prefs: SharedPreferences, profileId: String, key: String) {
        synchronized(lock) {
            val current = loadStoredScope(prefs, profileId)
            if (key !in current.favoriteKeys) return
            save(prefs, profileId, current.copy(favoriteKeys = current.favoriteKeys - key, updatedAtMs = System.currentTimeMillis()))
        }
    }

    private fun merge(a: UserDataTombstones, b: UserDataTombstones) = UserDataTombstones(
        favoriteKeys = maxMerge(a.favoriteKeys, b.favoriteKeys),
        playbackKeys = maxMerge(a.playbackKeys, b.playbackKeys),
        playbackSeriesIds = maxMerge(a.playbackSeriesIds, b.playbackSeriesIds),
        updatedAtMs = maxOf(a.updatedAtMs, b.updatedAtMs),
    )

    private fun maxMerge(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

    private fun save(prefs: SharedPreferences, scope: String, t: UserDataTombstones) {
        val json = JSONObject()
            .put("favoriteKeys", JSONObject(t.favoriteKeys))
            .put("playbackKeys", JSONObject(t.playbackKeys))
            .put("playbackSeriesIds", JSONObject(t.playbackSeriesIds))
            .put("updatedAtMs", t.updatedAtMs)
        prefs.edit().putString(KEY_PREFIX + scope.trim(), json.toString()).apply()
    }

    private fun fromJson(raw: String?): UserDataTombstones {
        val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return UserDataTombstones()
        fun map(name: String): Map<String, Long> {
            val o = json.optJSONObject(name) ?: return emptyMap()
            return o.keys().asSequence().associateWith { o.optLong(it, 0L) }
        }
        return UserDataTombstones(map("favoriteKeys"), map("playbackKeys"), map("playbackSeriesIds"), json.optLong("updatedAtMs", 0L))
    }
}
