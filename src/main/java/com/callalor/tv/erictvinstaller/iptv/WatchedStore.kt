package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Contenus marqués « déjà vu », par profil utilisateur : les clés de contenu (`vod:`, `series:`,
 * `ep:` ...) d'un profil sont une liste JSON dans les préférences `watched_content`, gardée aussi en
 * mémoire (cache vidé sur alerte mémoire ou remise à zéro).
 */
object WatchedStore {
    private const val PREFS_NAME = "watched_content"
    private const val KEY_PREFIX = "watched_keys_"

    private val lock = Any()
    private val legacyKeysCache = HashMap<String, Set<String>>()

    fun prefsFor(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadAll(prefs: SharedPreferences, profileId: String): Set<String> = synchronized(lock) {
        legacyKeysCache.getOrPut(profileId) {
            val json = prefs.getString(KEY_PREFIX + profileId, null)
            runCatching { JSONArray(json ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } }
                .getOrDefault(emptySet())
        }
    }

    fun isWatched(prefs: SharedPreferences, profileId: String, key: String): Boolean =
        key in loadAll(prefs, profileId)

    /** True when the key was not marked yet. */
    fun markWatched(prefs: SharedPreferences, profileId: String, key: String): Boolean =
        update(prefs, profileId) { it + key }

    /** True when the key was marked. */
    fun unmarkWatched(prefs: SharedPreferences, profileId: String, key: String): Boolean =
        update(prefs, profileId) { it - key }

    fun clearPrefixes(prefs: SharedPreferences, profileId: String, prefixes: List<String>): Boolean =
        update(prefs, profileId) { keys -> keys.filterNot { k -> prefixes.any { k.startsWith(it) } }.toSet() }

    fun clearLegacyKeysCache() = synchronized(lock) { legacyKeysCache.clear() }

    private fun update(prefs: SharedPreferences, profileId: String, change: (Set<String>) -> Set<String>): Boolean =
        synchronized(lock) {
            val before = loadAll(prefs, profileId)
            val after = change(before)
            if (after == before) return@synchronized false
            prefs.edit().putString(KEY_PREFIX + profileId, JSONArray(after.toList()).toString()).apply()
            legacyKeysCache[profileId] = after
            true
        }
}
