/*
 * Process-wide cache of EPG program lists keyed by stream id, reached through getInstance's
 * double-checked singleton. Entries older than 60 s are dropped lazily when get reads them; put
 * evicts the oldest entries by timestamp once the size passes 80.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache mémoire thread-safe des programmes EPG par streamId, avec expiration des entrées
 * et taille bornée (les plus anciennes sont évincées).
 */
class HoveredEpgCache private constructor() {

    private data class CachedEntry(
        val programs: List<EpgProgram>,
        val cachedAtMs: Long,
    )

    private val cache = ConcurrentHashMap<Int, CachedEntry>(32)

    fun get(streamId: Int): List<EpgProgram>? {
        val entry = cache[streamId] ?: return null
        if (System.currentTimeMillis() - entry.cachedAtMs > ENTRY_TTL_MS) {
            cache.remove(streamId)
            return null
        }
        return entry.programs
    }

    fun put(streamId: Int, programs: List<EpgProgram>) {
        cache[streamId] = CachedEntry(programs, System.currentTimeMillis())
        if (cache.size > MAX_ENTRIES) {
            val now = System.currentTimeMillis()
            cache.entries
                .sortedBy { it.value.cachedAtMs }
                .take(cache.size - MAX_ENTRIES * 7 / 8)
                .forEach { cache.remove(it.key) }
        }
    }

    fun clear() {
        cache.clear()
    }

    internal fun trimOldestMemoryEntries(maxToRemove: Int): Int {
        if (maxToRemove <= 0 || cache.isEmpty()) return 0
        return cache.entries
            .sortedBy { it.value.cachedAtMs }
            .take(maxToRemove)
            .count { (key, value) -> cache.remove(key, value) }
    }

    companion object {
        private const val MAX_ENTRIES = 80
        private const val ENTRY_TTL_MS = 60_000L
        @Volatile
        private var INSTANCE: HoveredEpgCache? = null

        fun getInstance(): HoveredEpgCache =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: HoveredEpgCache().also { INSTANCE = it }
            }

        /**
         * Returns null until getInstance has created the cache, and never creates it.
         */
        internal fun peekInstance(): HoveredEpgCache? = INSTANCE
    }
}
