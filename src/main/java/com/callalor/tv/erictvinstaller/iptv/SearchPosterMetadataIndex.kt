/*
 * Indexes favorite and playback rows for hash lookups; instances come only from build, since the
 * constructor is private. Favorites are kept both by id and by key, and playback keeps the newest
 * row per VOD id and per series id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

class SearchPosterMetadataIndex private constructor(
    private val favoriteIds: Set<Pair<String, Int>>,
    private val favoriteKeys: Set<Pair<String, String>>,
    private val vodPlayback: Map<Int, PlaybackEntity>,
    private val seriesPlayback: Map<Int, PlaybackEntity>,
) {
    /**
     * A favorite matches on either its numeric id or its string key for the same type.
     */
    fun isFavorite(type: String, id: Int, key: String): Boolean =
        favoriteIds.contains(type to id) || favoriteKeys.contains(type to key)

    /**
     * Only VOD and SERIES are looked up; any other type, EPISODE included, gets null.
     */
    fun playback(type: String, id: Int): PlaybackEntity? = when (type) {
        "VOD" -> vodPlayback[id]
        "SERIES" -> seriesPlayback[id]
        else -> null
    }

    companion object {
        fun build(favorites: List<FavoriteEntity>, playbacks: List<PlaybackEntity>): SearchPosterMetadataIndex {
            val ids = HashSet<Pair<String, Int>>(favorites.size)
            val keys = HashSet<Pair<String, String>>(favorites.size)
            favorites.forEach { favorite ->
                ids += favorite.contentType to favorite.contentId
                keys += favorite.contentType to favorite.contentKey
            }

            val vod = HashMap<Int, PlaybackEntity>()
            val series = HashMap<Int, PlaybackEntity>()
            // EPISODE rows are filed under their seriesId and skipped when it is null; other
            // content types are dropped.
            playbacks.forEach { entry ->
                when (entry.contentType) {
                    "VOD" -> vod.putNewer(entry.contentId, entry)
                    "EPISODE" -> entry.seriesId?.let { series.putNewer(it, entry) }
                }
            }
            return SearchPosterMetadataIndex(ids.toSet(), keys.toSet(), vod.toMap(), series.toMap())
        }

        private fun HashMap<Int, PlaybackEntity>.putNewer(key: Int, candidate: PlaybackEntity) {
            val current = this[key]
            // The comparison is strict, so on equal updatedAtMs the earlier row stays: two rows at
            // 5 keep the first.
            if (current == null || candidate.updatedAtMs > current.updatedAtMs) put(key, candidate)
        }
    }
}
