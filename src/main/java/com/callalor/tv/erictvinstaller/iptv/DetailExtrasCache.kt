package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * TMDB extras of the detail pages (extras, confidence, candidate ids, related entries, trailers)
 * kept in memory per stream, playlist and the titles/ids they were resolved from.
 */
internal class DetailExtrasCache private constructor() {
    data class CachedDetailExtras(
        val tmdbExtras: TmdbClient.TmdbExtras?,
        val tmdbConfidence: TmdbResolveConfidence?,
        val candidateIds: List<Int>,
        val relatedItems: List<PosterEntry>,
        val fallbackTrailers: List<TmdbClient.TmdbTrailer>,
        val cachedAtMs: Long,
    )

    private val memory = ConcurrentHashMap<String, CachedDetailExtras>()

    fun get(key: String): CachedDetailExtras? = memory[key]

    fun put(key: String, extras: CachedDetailExtras) {
        memory[key] = extras
        pruneIfNeeded()
    }

    /** Removes the entry only if it is still [expected]. */
    fun remove(key: String, expected: CachedDetailExtras) {
        memory.remove(key, expected)
    }

    fun clearMemoryOnly() = memory.clear()

    /** Drops the [count] oldest entries; returns how many went. */
    fun trimOldestMemoryEntries(count: Int): Int {
        if (count <= 0) return 0
        return memory.entries.sortedWith(TrimOldestMemoryEntriesComparator()).take(count)
            .count { memory.remove(it.key, it.value) }
    }

    private fun pruneIfNeeded() {
        val overflow = memory.size - MAX_ENTRIES
        if (overflow <= 0) return
        memory.entries.sortedWith(PruneIfNeededComparator()).take(overflow).forEach { memory.remove(it.key, it.value) }
    }

    companion object {
        private const val MAX_ENTRIES = 120

        @Volatile
        private var instance: DetailExtrasCache? = null

        fun getInstance(context: Context): DetailExtrasCache =
            instance ?: synchronized(this) { instance ?: DetailExtrasCache().also { instance = it } }

        fun peekInstance(): DetailExtrasCache? = instance

        /** The active playlist (iptv_prefs), hashed. */
        fun playlistHashFor(context: Context): String =
            MessageDigest.getInstance("SHA-256").digest(
                context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                    .getString("xtream_active_profile_id", "").orEmpty().toByteArray()
            ).take(8).joinToString("") { "%02x".format(it) }

        /** Any change of stream, playlist, titles, year or ids gives another key. */
        fun keyFor(
            type: ContentType,
            streamId: Int,
            playlistHash: String,
            title: String?,
            year: String?,
            tmdbId: String? = null,
            imdbId: String? = null,
            catalogTitle: String? = null,
            catalogYear: String? = null,
            releaseDate: String? = null,
        ): String = listOf(type.name, streamId.toString(), playlistHash, title, year, tmdbId, imdbId, catalogTitle, catalogYear, releaseDate)
            .joinToString("|") { it?.trim()?.lowercase().orEmpty() }
    }
}
