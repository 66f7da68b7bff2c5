package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contenus marqués « déjà vu », par profil utilisateur : les clés de contenu (`vod:`, `series:`,
 * `ep:` ...) d'un profil sont une liste JSON dans les préférences `watched_content`, gardée aussi en
 * mémoire (cache vidé sur alerte mémoire ou remise à zéro). Pour la synchronisation des reprises,
 * chaque marque a aussi son heure (`watched_state_<profil>` : vus, retirés, changements locaux pas
 * encore acquittés par le serveur).
 */
object WatchedStore {
    private const val PREFS_NAME = "watched_content"
    private const val KEY_PREFIX = "watched_keys_"
    private const val STATE_PREFIX = "watched_state_"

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
            val now = System.currentTimeMillis()
            val state = loadState(prefs, profileId)
            val stamped = WatchedSyncState(
                watchedKeys = state.watchedKeys + (after - before).associateWith { now },
                unwatchedKeys = state.unwatchedKeys + (before - after).associateWith { now },
            )
            val pending = loadPending(prefs, profileId) + ((after - before) + (before - after)).associateWith { now }
            prefs.edit().putString(KEY_PREFIX + profileId, JSONArray(after.toList()).toString())
                .putString(STATE_PREFIX + profileId, stateJson(stamped, pending)).apply()
            legacyKeysCache[profileId] = after
            true
        }

    /** A profile's marks with their times and the local changes not yet acknowledged by the server. */
    data class LocalSyncSnapshot(
        val state: WatchedSyncState,
        val localMutationRevisions: Map<String, Long>,
        val pendingTransportRevisions: Map<String, Long>,
    )

    fun legacyPreferenceKey(scope: String): String = KEY_PREFIX + scope

    fun statePreferenceKey(scope: String): String = STATE_PREFIX + scope

    /** The profile scopes that hold marks among these preference keys. */
    fun preferenceScopes(keys: Collection<String>): Set<String> =
        keys.mapNotNull { k -> listOf(KEY_PREFIX, STATE_PREFIX).firstOrNull(k::startsWith)?.let { k.removePrefix(it) } }
            .filter { it.isNotBlank() }.toSet()

    fun stateFromJson(json: String?): WatchedSyncState {
        val o = runCatching { JSONObject(json ?: return WatchedSyncState()) }.getOrNull() ?: return WatchedSyncState()
        return WatchedSyncState(longs(o.optJSONObject("watchedKeys")), longs(o.optJSONObject("unwatchedKeys")), o.optLong("updatedAtMs", 0L))
    }

    fun legacyKeysFromJson(json: String?): Set<String> =
        runCatching { JSONArray(json ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } }.getOrDefault(emptySet())

    /** Marks of the list that have no time yet count as watched at time 0. */
    fun stateWithLegacyKeys(state: WatchedSyncState, legacy: Set<String>): WatchedSyncState =
        state.copy(watchedKeys = legacy.filterNot { it in state.watchedKeys || it in state.unwatchedKeys }.associateWith { 0L } + state.watchedKeys)

    /** Gives every scope's list of marks its timed state. */
    fun ensureAllMigrated(prefs: SharedPreferences) = synchronized(lock) {
        preferenceScopes(prefs.all.keys).forEach { scope ->
            if (!prefs.contains(STATE_PREFIX + scope)) {
                prefs.edit().putString(STATE_PREFIX + scope, stateJson(loadState(prefs, scope), emptyMap())).apply()
            }
        }
    }

    fun loadLocalSyncSnapshot(prefs: SharedPreferences, scope: String): LocalSyncSnapshot = synchronized(lock) {
        LocalSyncSnapshot(loadState(prefs, scope), loadPending(prefs, scope), emptyMap())
    }

    /** The newer mark of each key wins; the list of marks follows. */
    fun mergeScopedSyncState(prefs: SharedPreferences, profileId: String, incoming: WatchedSyncState) = synchronized(lock) {
        val local = loadState(prefs, profileId)
        val merged = WatchedSyncState(newest(local.watchedKeys, incoming.watchedKeys), newest(local.unwatchedKeys, incoming.unwatchedKeys))
        val keys = merged.watchedKeys.filter { (k, at) -> at >= (merged.unwatchedKeys[k] ?: -1L) }.keys
        prefs.edit().putString(KEY_PREFIX + profileId, JSONArray(keys.toList()).toString())
            .putString(STATE_PREFIX + profileId, stateJson(merged, loadPending(prefs, profileId))).apply()
        legacyKeysCache[profileId] = keys
    }

    fun mergeSyncState(prefs: SharedPreferences, scope: String, state: WatchedSyncState) =
        mergeScopedSyncState(prefs, scope, state)

    /** Merges the server's answer and drops the pending changes it acknowledged (unless changed again since). */
    fun mergeAcknowledgedSyncState(
        prefs: SharedPreferences,
        scope: String,
        state: WatchedSyncState,
        acknowledgedMutations: Map<String, Long>,
        acknowledgedTransport: Map<String, Long>,
    ) = synchronized(lock) {
        mergeScopedSyncState(prefs, scope, state)
        val acknowledged = acknowledgedMutations + acknowledgedTransport
        val pending = loadPending(prefs, scope).filterNot { (k, at) -> acknowledged[k] == at }
        prefs.edit().putString(STATE_PREFIX + scope, stateJson(loadState(prefs, scope), pending)).apply()
    }

    private fun loadState(prefs: SharedPreferences, scope: String): WatchedSyncState =
        stateWithLegacyKeys(stateFromJson(prefs.getString(STATE_PREFIX + scope, null)), legacyKeysFromJson(prefs.getString(KEY_PREFIX + scope, null)))

    private fun loadPending(prefs: SharedPreferences, scope: String): Map<String, Long> =
        runCatching { longs(JSONObject(prefs.getString(STATE_PREFIX + scope, null) ?: "{}").optJSONObject("pending")) }.getOrDefault(emptyMap())

    private fun newest(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: -1L, b[it] ?: -1L) }

    private fun longs(o: JSONObject?): Map<String, Long> = o?.keys()?.asSequence()?.associateWith { o.optLong(it, 0L) }.orEmpty()

    private fun stateJson(state: WatchedSyncState, pending: Map<String, Long>): String = JSONObject()
        .put("watchedKeys", JSONObject(state.watchedKeys)).put("unwatchedKeys", JSONObject(state.unwatchedKeys))
        .put("pending", JSONObject(pending)).toString()
}
