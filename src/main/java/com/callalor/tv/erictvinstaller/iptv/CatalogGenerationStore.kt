/*
 * Keeps a per-playlist catalogue revision number in SharedPreferences, under keys built from a
 * prefix and an optional trimmed playlist id. A weak map holds one CatalogGenerationPolicy per
 * preferences instance and key, so every read and mutation of the same key shares that policy's
 * state. mutate runs on the IO dispatcher. It persists the value from begin before running the
 * block, then in finally writes the value from finish. read hands visibleRevision both the stored
 * revision and the scoped last-sync time.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import java.io.IOException
import java.util.HashMap
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object CatalogGenerationStore {
    /**
     * Example: key(" a ", "vod") gives "vod_catalog_generation_a", while a null or blank id gives
     * "vod_catalog_generation".
     */
    fun key(playlistId: String?, prefix: String): String =
        if (playlistId.isNullOrBlank()) "${prefix}_catalog_generation" else "${prefix}_catalog_generation_${playlistId.trim()}"

    private fun scopedKey(playlistId: String?, base: String): String =
        if (playlistId.isNullOrBlank()) base else "${base}_${playlistId.trim()}"

    /**
     * Weak keys let a preferences instance's policies be dropped once nothing else references it;
     * the lock on this map guards both map levels.
     */
    private val states = WeakHashMap<SharedPreferences, MutableMap<String, CatalogGenerationPolicy>>()

    private fun state(prefs: SharedPreferences, key: String): CatalogGenerationPolicy =
        synchronized(states) { states.getOrPut(prefs) { HashMap() }.getOrPut(key) { CatalogGenerationPolicy() } }

    fun read(prefs: SharedPreferences, playlistId: String?, prefix: String): Long {
        val key = key(playlistId, prefix)
        return state(prefs, key).visibleRevision(
            persisted = prefs.getLong(key, 0L),
            legacyScopedSync = prefs.getLong(scopedKey(playlistId, "${prefix}_last_sync_ms"), 0L),
        )
    }

    fun fullSuccessMs(prefs: SharedPreferences, playlistId: String?, prefix: String): Long =
        prefs.getLong(scopedKey(playlistId, "${prefix}_last_full_success_ms"), 0L)

    private fun lastSyncMs(prefs: SharedPreferences, playlistId: String?, prefix: String): Long =
        prefs.getLong(scopedKey(playlistId, "${prefix}_last_sync_ms"), 0L)

    suspend fun <T> mutate(
        prefs: SharedPreferences,
        playlistId: String?,
        prefix: String,
        block: suspend () -> T,
    ): T = withContext(Dispatchers.IO) {
        val key = key(playlistId, prefix)
        val policy = state(prefs, key)
        val writing = policy.begin(prefs.getLong(key, 0L), lastSyncMs(prefs, playlistId, prefix))
        try {
            // commit writes synchronously; a false result throws before the block runs, yet the
            // finally below still calls finish.
            if (!prefs.edit().putLong(key, writing).commit()) throw IOException("Cannot persist catalogue revision")
            block()
        } finally {
            // NonCancellable keeps finish and its write running even when the calling coroutine is
            // cancelled.
            withContext(NonCancellable) {
                prefs.edit().putLong(
                    key,
                    policy.finish(prefs.getLong(key, 0L), lastSyncMs(prefs, playlistId, prefix)),
                ).commit()
            }
        }
    }
}
