/*
 * Caches in memory, per playlist, the latest title index for VOD and for series, each tagged with
 * the sync time it was built for. Each map is an access-ordered LinkedHashMap capped at three
 * playlists, evicting the least recently read or written one. The plain getters return an entry
 * only when the caller's sync time matches, the Latest getters ignore it, and publishLatest swaps
 * the entry while keeping the cached sync time. Every member is synchronized on the object.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.LinkedHashMap

object CatalogIndexHolder {
    /**
     * Example: storing a fourth playlist in one map evicts whichever of the other three was
     * touched least recently.
     */
    private const val MAX_ENTRIES = 3

    data class Entry(
        val index: CatalogTitleIndex,
        val matchCount: Int,
        /** Revision du catalogue source de cette projection. */
        val catalogUpdatedAtMs: Long = -1L,
    )

    private data class CachedIndex(
        val lastSyncMs: Long,
        val entry: Entry,
    )

    /**
     * Arguments are initial capacity 4, load factor 0.75 and access order, so each get also moves
     * the entry to the most recent end.
     */
    private val vod = object : LinkedHashMap<String, CachedIndex>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedIndex>?): Boolean =
            size > MAX_ENTRIES
    }
    private val series = object : LinkedHashMap<String, CachedIndex>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedIndex>?): Boolean =
            size > MAX_ENTRIES
    }

    /**
     * Example: with an entry cached at 100, getVod(id, 200) returns null although getVodLatest(id)
     * still returns it.
     */
    @Synchronized
    fun getVod(playlistId: String, lastSyncMs: Long): Entry? =
        vod[playlistId]?.takeIf { it.lastSyncMs == lastSyncMs }?.entry

    /** Renvoie la dernière projection publiée, quelle que soit sa génération. */
    @Synchronized
    fun getVodLatest(playlistId: String): Entry? = vod[playlistId]?.entry

    @Synchronized
    fun setVod(
        playlistId: String,
        lastSyncMs: Long,
        index: CatalogTitleIndex,
        matchCount: Int,
        catalogUpdatedAtMs: Long = -1L,
    ) {
        // Replaces any previous entry for the playlist, whatever its sync time.
        vod[playlistId] = CachedIndex(lastSyncMs, Entry(index, matchCount, catalogUpdatedAtMs))
    }

    @Synchronized
    fun getSeries(playlistId: String, lastSyncMs: Long): Entry? =
        series[playlistId]?.takeIf { it.lastSyncMs == lastSyncMs }?.entry

    @Synchronized
    fun getSeriesLatest(playlistId: String): Entry? = series[playlistId]?.entry

    @Synchronized
    fun setSeries(
        playlistId: String,
        lastSyncMs: Long,
        index: CatalogTitleIndex,
        matchCount: Int,
        catalogUpdatedAtMs: Long = -1L,
    ) {
        series[playlistId] = CachedIndex(lastSyncMs, Entry(index, matchCount, catalogUpdatedAtMs))
    }

    /** Publie une projection sans changer la génération déjà en cache. */
    @Synchronized
    fun publishLatest(
        playlistId: String,
        type: ContentType,
        index: CatalogTitleIndex,
        matchCount: Int,
        catalogUpdatedAtMs: Long,
    ) {
        // Any other content type leaves both caches untouched.
        val cache = when (type) {
            ContentType.VOD -> vod
            ContentType.SERIES -> series
            else -> return
        }
        // Conserver la génération déjà en cache (-1 si absente).
        val lastSyncMs = cache[playlistId]?.lastSyncMs ?: -1L
        // With no earlier entry the stored sync time is -1, so only a getter passing -1 matches
        // it.
        cache[playlistId] = CachedIndex(lastSyncMs, Entry(index, matchCount, catalogUpdatedAtMs))
    }

    @Synchronized
    fun invalidate(playlistId: String) {
        // After this, every getter returns null for the playlist until a set or publish stores it
        // again.
        vod.remove(playlistId)
        series.remove(playlistId)
    }

    @Synchronized
    fun clearAll() {
        vod.clear()
        series.clear()
    }
}
