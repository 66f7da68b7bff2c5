package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.sync.Mutex

/**
 * Official-title evidence of TMDB works by (type, id), loaded once per [ttlMillis] (a miss is
 * kept too), the oldest dropped past [maxEntries]; [fetchEvidence] reads through it.
 */
internal class TmdbWorkTitleEvidenceRepository(
    val loader: suspend (String, Int) -> TmdbWorkTitleEvidence?,
    private val ttlMillis: Long = 6L * 60L * 60L * 1000L,
    val maxEntries: Int = 256,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    data class Entry(val value: TmdbWorkTitleEvidence?, val fetchedAtMillis: Long)

    val lock = Mutex()
    val cacheMonitor = Any()
    val cache = LinkedHashMap<Pair<String, Int>, Entry>()

    fun nowMillis(): Long = clock()

    fun freshEntry(key: Pair<String, Int>): Entry? = synchronized(cacheMonitor) {
        cache[key]?.takeIf { nowMillis() - it.fetchedAtMillis < ttlMillis }
    }
}
