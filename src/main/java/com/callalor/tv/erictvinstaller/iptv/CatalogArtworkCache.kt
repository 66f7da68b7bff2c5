/*
 * Caches artwork lookup results (backdrop and poster URLs plus match details) for catalog items in
 * a process-wide map keyed by scope, content type and id. The map is mirrored as one JSON string
 * in shared preferences. The single instance reads that JSON once at construction, skipping
 * invalid or expired rows, and then serves every read from memory. put, a successful remove,
 * clearScope and expiry found in get each schedule a background rewrite of the stored JSON,
 * serialized by a mutex. Entries expire fifteen days after cachedAtMs, and the map is capped by
 * keeping only the newest entries.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class CatalogArtworkCache private constructor(context: Context) {
    /**
     * Carries its own normalized scope, type and id so that persistAsync can serialize it without
     * parsing the map key.
     */
    data class CachedArtwork(
        val scopeKey: String,
        val contentType: String,
        val contentId: Int,
        val tmdbId: Int? = null,
        val mediaType: String? = null,
        val backdropUrl: String? = null,
        val posterUrl: String? = null,
        val matchedTitle: String? = null,
        val yearLabel: String? = null,
        val cachedAtMs: Long
    )

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed persist job from cancelling later ones in the same scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val persistMutex = Mutex()
    /**
     * A concurrent map is needed because callers read and write it while persist jobs iterate it
     * on IO threads.
     */
    private val cache = ConcurrentHashMap<String, CachedArtwork>(256)

    init {
        loadFromDisk()
    }

    private fun normalizeScope(scopeKey: String?): String {
        // null, "" and "   " all map to "default"; " kids " maps to "kids".
        return scopeKey?.trim().takeUnless { it.isNullOrBlank() } ?: "default"
    }

    private fun buildKey(scopeKey: String?, contentType: String, contentId: Int): String {
        // Example: scope null, type " movie ", id 42 gives "default|movie|42".
        return "${normalizeScope(scopeKey)}|${contentType.trim()}|$contentId"
    }

    fun get(
        scopeKey: String?,
        contentType: String,
        contentId: Int
    ): CachedArtwork? {
        val key = buildKey(scopeKey, contentType, contentId)
        val cached = cache[key] ?: return null
        // Expiry is checked lazily on read: an entry cached 16 days ago is dropped here, the drop
        // is persisted, and the caller gets null.
        if (System.currentTimeMillis() - cached.cachedAtMs > ENTRY_TTL_MS) {
            cache.remove(key)
            persistAsync()
            return null
        }
        return cached
    }

    fun put(
        scopeKey: String?,
        contentType: String,
        contentId: Int,
        entry: CachedArtwork
    ) {
        val key = buildKey(scopeKey, contentType, contentId)
        // The copy overwrites the key fields so the stored entry always agrees with its map key,
        // while the caller's cachedAtMs is kept.
        cache[key] = entry.copy(
            scopeKey = normalizeScope(scopeKey),
            contentType = contentType.trim(),
            contentId = contentId
        )
        trimIfNeeded()
        persistAsync()
    }

    fun put(
        scopeKey: String?,
        contentType: String,
        contentId: Int,
        tmdbId: Int?,
        mediaType: String?,
        backdropUrl: String?,
        posterUrl: String? = null,
        matchedTitle: String? = null,
        yearLabel: String? = null,
        cachedAtMs: Long = System.currentTimeMillis()
    ) {
        // A result with neither URL is ignored, so any existing entry for this key stays in place.
        if (backdropUrl.isNullOrBlank() && posterUrl.isNullOrBlank()) {
            return
        }
        put(
            scopeKey = scopeKey,
            contentType = contentType,
            contentId = contentId,
            entry = CachedArtwork(
                scopeKey = normalizeScope(scopeKey),
                contentType = contentType.trim(),
                contentId = contentId,
                tmdbId = tmdbId,
                mediaType = mediaType,
                backdropUrl = backdropUrl,
                posterUrl = posterUrl,
                matchedTitle = matchedTitle,
                yearLabel = yearLabel,
                cachedAtMs = cachedAtMs
            )
        )
    }

    fun remove(
        scopeKey: String?,
        contentType: String,
        contentId: Int,
        expected: CachedArtwork
    ) {
        val key = buildKey(scopeKey, contentType, contentId)
        // The two-argument remove deletes only when the current value equals expected by
        // data-class equality, so an entry replaced by a newer put survives.
        if (cache.remove(key, expected)) {
            persistAsync()
        }
    }

    fun clearScope(scopeKey: String?) {
        val normalizedPrefix = "${normalizeScope(scopeKey)}|"
        // The trailing separator in the prefix keeps scope "a" from matching keys of scope "ab".
        val keysToRemove = cache.keys.filter { it.startsWith(normalizedPrefix) }
        if (keysToRemove.isEmpty()) {
            return
        }
        keysToRemove.forEach { cache.remove(it) }
        persistAsync()
    }

    fun clearMemoryCache() {
        // Does not persist, so the stored JSON keeps these entries, and they are only reloaded
        // when a new instance is constructed.
        cache.clear()
    }

    private fun trimIfNeeded() {
        pruneExpiredInMemory()
        if (cache.size <= MAX_ENTRIES) {
            return
        }
        // Sorting newest first and dropping the first MAX_ENTRIES leaves the oldest surplus; for
        // example, 1602 entries lose their 2 oldest.
        val overflow = cache.entries
            .sortedByDescending { it.value.cachedAtMs }
            .drop(MAX_ENTRIES)
            .map { it.key }
        overflow.forEach { cache.remove(it) }
    }

    private fun pruneExpiredInMemory() {
        val now = System.currentTimeMillis()
        val expiredKeys = cache.entries
            .filter { now - it.value.cachedAtMs > ENTRY_TTL_MS }
            .map { it.key }
        expiredKeys.forEach { cache.remove(it) }
    }

    private fun loadFromDisk() {
        val payload = prefs.getString(KEY_CACHE_JSON, null)?.trim().orEmpty()
        if (payload.isBlank()) {
            return
        }
        // A malformed stored payload is ignored.
        runCatching {
            val root = JSONObject(payload)
            val items = root.optJSONArray("items") ?: JSONArray()
            val now = System.currentTimeMillis()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val scopeKey = item.optString("scopeKey", "default").ifBlank { "default" }
                val contentType = item.optString("contentType", "").trim()
                val contentId = item.optInt("contentId", -1)
                val cachedAtMs = item.optLong("cachedAtMs", 0L)
                // Rows with no content type, a non-positive id or a missing timestamp cannot form
                // a valid key and are skipped.
                if (contentType.isBlank() || contentId <= 0 || cachedAtMs <= 0L) {
                    continue
                }
                if (now - cachedAtMs > ENTRY_TTL_MS) {
                    continue
                }
                val entry = CachedArtwork(
                    scopeKey = scopeKey,
                    contentType = contentType,
                    contentId = contentId,
                    tmdbId = item.optInt("tmdbId", -1).takeIf { it > 0 },
                    mediaType = item.optString("mediaType").takeIf { it.isNotBlank() },
                    backdropUrl = item.optString("backdropUrl").takeIf { it.isNotBlank() },
                    posterUrl = item.optString("posterUrl").takeIf { it.isNotBlank() },
                    matchedTitle = item.optString("matchedTitle").takeIf { it.isNotBlank() },
                    yearLabel = item.optString("yearLabel").takeIf { it.isNotBlank() },
                    cachedAtMs = cachedAtMs
                )
                cache[buildKey(scopeKey, contentType, contentId)] = entry
            }
            // Applies the same expiry and size cap to the loaded set as put does.
            trimIfNeeded()
        }
    }

    private fun persistAsync() {
        ioScope.launch {
            persistMutex.withLock {
                // Pruning and take(MAX_ENTRIES) run again here because other threads may have
                // added entries since the last trim.
                pruneExpiredInMemory()
                val items = JSONArray()
                cache.entries
                    .sortedByDescending { it.value.cachedAtMs }
                    .take(MAX_ENTRIES)
                    .forEach { (_, entry) ->
                        items.put(JSONObject().apply {
                            put("scopeKey", entry.scopeKey)
                            put("contentType", entry.contentType)
                            put("contentId", entry.contentId)
                            put("cachedAtMs", entry.cachedAtMs)
                            entry.tmdbId?.let { put("tmdbId", it) }
                            entry.mediaType?.let { put("mediaType", it) }
                            entry.backdropUrl?.let { put("backdropUrl", it) }
                            entry.posterUrl?.let { put("posterUrl", it) }
                            entry.matchedTitle?.let { put("matchedTitle", it) }
                            entry.yearLabel?.let { put("yearLabel", it) }
                        })
                    }
                val payload = JSONObject().apply {
                    put("items", items)
                }
                // The whole list is rewritten on each call, and apply() commits to disk
                // asynchronously.
                prefs.edit().putString(KEY_CACHE_JSON, payload.toString()).apply()
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "iptv_prefs"
        private const val KEY_CACHE_JSON = "catalog_artwork_cache_v2"
        private const val MAX_ENTRIES = 1600
        /**
         * Fifteen days, which is 1,296,000,000 ms.
         */
        private const val ENTRY_TTL_MS = 15L * 24L * 60L * 60L * 1000L

        @Volatile
        private var instance: CatalogArtworkCache? = null

        fun getInstance(context: Context): CatalogArtworkCache {
            // Double-checked locking on the volatile field means the first caller constructs the
            // instance and runs the disk load synchronously on its own thread.
            return instance ?: synchronized(this) {
                instance ?: CatalogArtworkCache(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
