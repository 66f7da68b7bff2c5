/*
 * Keeps one shared in-memory map from content id to fetched VOD or series details. Entries expire
 * ten minutes after their own cachedAtMs, and the map is trimmed to 120 entries. getInstance
 * creates the instance lazily, while peekInstance returns it only if it already exists. get
 * removes stale entries when they are read, and put evicts the oldest entries by cachedAtMs. clear
 * also empties XtreamDetailsRequestCache, but clearMemoryCache only empties this map.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache mémoire des détails Xtream VOD/série.
 */
class VodInfoCache private constructor() {

    data class CachedInfo(
        val plot: String?,
        val year: String?,
        val cast: String?,
        val director: String?,
        val duration: String?,
        val releaseDate: String? = null,
        val genres: String?,
        val rating: String?,
        val backdropUrl: String?,
        val tmdbPosterUrl: String? = null,
        val providers: List<String> = emptyList(),
        val providerLogos: Map<String, String> = emptyMap(),
        val certification: String? = null,
        val origin: String? = null,
        val cachedAtMs: Long,
        val contentType: String? = null,
        val tmdbId: Int? = null
    )

    companion object {
        private const val MAX_ENTRIES = 120
        /**
         * 10 × 60 × 1000 = 600,000 ms, counted from the caller-supplied cachedAtMs rather than
         * from the time of insertion.
         */
        private const val ENTRY_TTL_MS = 10L * 60L * 1000L

        @Volatile
        private var cachedInstance: VodInfoCache? = null

        fun getInstance(): VodInfoCache =
            cachedInstance ?: synchronized(this) {
                // The second check inside the lock stops two threads that race on the first call
                // from each creating an instance.
                cachedInstance ?: VodInfoCache().also { cachedInstance = it }
            }

        internal fun peekInstance(): VodInfoCache? = cachedInstance
    }

    private val cache = ConcurrentHashMap<Int, CachedInfo>(32)

    fun get(contentId: Int): CachedInfo? {
        val info = cache[contentId] ?: return null
        // Expiry happens only on read, so an entry that is never read again stays until put trims
        // it or the map is cleared.
        if (System.currentTimeMillis() - info.cachedAtMs > ENTRY_TTL_MS) {
            cache.remove(contentId)
            return null
        }
        return info
    }

    fun put(contentId: Int, info: CachedInfo) {
        cache[contentId] = info
        // For example, reaching 121 entries removes 121 - 120 + 10 = 11 of the oldest, leaving
        // 110.
        if (cache.size > MAX_ENTRIES) {
            // Redescend 10 entrées sous la limite en retirant les plus anciennes
            cache.entries
                .sortedBy { it.value.cachedAtMs }
                .take(cache.size - MAX_ENTRIES + 10)
                .forEach { cache.remove(it.key) }
        }
    }

    fun clear() {
        cache.clear()
        XtreamDetailsRequestCache.clear()
    }

    internal fun clearMemoryCache() {
        cache.clear()
    }

    internal fun trimOldestMemoryEntries(maxToRemove: Int): Int {
        if (maxToRemove <= 0 || cache.isEmpty()) return 0
        var removed = 0
        cache.entries
            .sortedBy { it.value.cachedAtMs }
            .take(maxToRemove)
            .forEach { entry ->
                if (cache.remove(entry.key, entry.value)) removed++
            }
        return removed
    }
}
