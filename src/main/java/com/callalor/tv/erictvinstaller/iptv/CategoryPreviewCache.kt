/*
 * Keeps a small in-memory preview per content type and category: the first 12 items plus a count,
 * filled from fetched streams by putPreview or from Room rows by primeFromRoom, and read back by
 * getPreview or as poster entries. A single process-wide instance holds one concurrent map keyed
 * by type and category id. Previews expire 30 minutes after they are computed and are dropped only
 * when read. Past 100 categories, the oldest are evicted down to 90, and priming runs one call at
 * a time on the IO dispatcher.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Cache léger par catégorie : mémoire (CHM) + alimentation optionnelle depuis Room (miniatures POSTER).
 * Clé logique = ContentType + categoryId (Xtream).
 */
class CategoryPreviewCache private constructor(private val context: Context) {

    companion object {
        private const val PREVIEW_SIZE = 12
        private const val MAX_CATEGORIES = 100
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, checked against each preview's computedAtMs.
         */
        private const val PREVIEW_TTL_MS = 30 * 60 * 1000L

        @Volatile
        private var instance: CategoryPreviewCache? = null

        fun getInstance(context: Context): CategoryPreviewCache {
            return instance ?: synchronized(this) {
                // Storing the application context keeps the singleton from holding on to a
                // shorter-lived context such as an Activity.
                instance ?: CategoryPreviewCache(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Returns the singleton without creating it, so the result is null until getInstance has
         * run once.
         */
        internal fun peekInstance(): CategoryPreviewCache? = instance
    }

    private data class CacheKey(val type: ContentType, val categoryId: Int)

    private val cache = ConcurrentHashMap<CacheKey, CategoryPreview>(64)
    private val primeMutex = Mutex()

    data class CategoryPreview(
        val categoryId: Int,
        val categoryName: String,
        val type: ContentType,
        val entries: List<PreviewEntry>,
        val totalCount: Int,
        val computedAtMs: Long
    )

    data class PreviewEntry(
        val id: Int,
        val title: String,
        val posterUrl: String?,
        val year: String?,
        val rating: String?,
        /** TMDB id issu de Room ou des flux Xtream. */
        val tmdbId: Int? = null
    )

    fun getPreview(type: ContentType, categoryId: Int): CategoryPreview? {
        val key = CacheKey(type, categoryId)
        val preview = cache[key] ?: return null
        /**
         * The check uses strictly greater than, so a preview exactly 30 minutes old is still
         * returned here. One millisecond later it is removed and the caller gets null.
         */
        if (System.currentTimeMillis() - preview.computedAtMs > PREVIEW_TTL_MS) {
            cache.remove(key)
            return null
        }
        return preview
    }

    fun clear() {
        cache.clear()
    }

    /**
     * Retire les plus anciens aperçus réellement présents en mémoire (ordre par [computedAtMs]).
     */
    internal fun trimOldestMemoryEntries(maxToRemove: Int): Int {
        if (maxToRemove <= 0 || cache.isEmpty()) return 0
        var n = 0
        // Sorts a snapshot of the entries, oldest first. remove(k, v) deletes only if the key
        // still maps to that same preview, so an entry replaced meanwhile by a newer one survives
        // and is not counted in n.
        cache.entries
            .sortedBy { it.value.computedAtMs }
            .take(maxToRemove)
            .forEach { (k, v) ->
                if (cache.remove(k, v)) n++
            }
        return n
    }

    fun putPreview(type: ContentType, categoryId: Int, categoryName: String, streams: List<XtreamStream>) {
        val key = CacheKey(type, categoryId)
        // Only the first 12 streams become entries, while totalCount keeps the full list size: 40
        // streams give 12 entries and a totalCount of 40.
        val entries = streams.take(PREVIEW_SIZE).map { s ->
            PreviewEntry(
                id = s.id,
                title = s.name,
                posterUrl = s.icon,
                year = s.year,
                rating = s.rating,
                tmdbId = s.tmdbId
            )
        }
        val preview = CategoryPreview(
            categoryId = categoryId,
            categoryName = categoryName,
            type = type,
            entries = entries,
            totalCount = streams.size,
            computedAtMs = System.currentTimeMillis()
        )
        cache[key] = preview
        // At 101 categories this removes 101 − 90 = 11 of the oldest. The preview just inserted
        // has the newest timestamp, so it normally survives.
        if (cache.size > MAX_CATEGORIES) {
            val oldest = cache.entries
                .sortedBy { it.value.computedAtMs }
                .take(cache.size - (MAX_CATEGORIES - 10))
            oldest.forEach { cache.remove(it.key) }
        }
    }

    /**
     * Pré-remplit depuis Room (streams déjà sync'd) pour les catégories demandées sans entrée fraîche.
     */
    suspend fun primeFromRoom(
        type: ContentType,
        categories: List<XtreamCategory>,
        dao: IptvDao
    ) = primeMutex.withLock {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            for (cat in categories) {
                val key = CacheKey(type, cat.id)
                val existing = cache[key]
                // A preview younger than the TTL is kept and Room is not queried for that
                // category.
                if (existing != null && now - existing.computedAtMs < PREVIEW_TTL_MS) continue

                val rows = dao.getActiveStreamPosterRowsByCategoryLimit(
                    type.name,
                    cat.id,
                    PREVIEW_SIZE
                )
                // With no rows, any existing stale preview is left in place for getPreview to
                // expire.
                if (rows.isEmpty()) continue

                val entries = rows.map { r ->
                    PreviewEntry(r.id, r.name, r.icon, r.year, r.rating, r.tmdbId)
                }
                val preview = CategoryPreview(
                    categoryId = cat.id,
                    categoryName = cat.name,
                    type = type,
                    entries = entries,
                    totalCount = rows.size,
                    computedAtMs = now
                )
                cache[key] = preview
            }
        }
    }

    internal fun previewToPosterEntries(preview: CategoryPreview): List<PosterEntry> {
        return preview.entries.map { e ->
            PosterEntry(
                id = e.id,
                title = e.title,
                url = "",
                contentType = preview.type,
                posterUrl = e.posterUrl,
                year = e.year,
                rating = e.rating,
                categoryId = preview.categoryId,
                providerTmdbId = e.tmdbId
            )
        }
    }

    internal fun getPreviewPosters(type: ContentType, categoryId: Int): List<PosterEntry> {
        // A missing or expired preview yields an empty list instead of null.
        val preview = getPreview(type, categoryId) ?: return emptyList()
        return previewToPosterEntries(preview)
    }
}
