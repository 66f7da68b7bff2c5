/*
 * Builds the poster list for the currently selected general favorite group. The visibility state
 * is loaded from preferences for the active profile and playlist, and the group's content type
 * picks which id source is used. A group with a custom name takes its ids from that group's store.
 * A base group takes the favorites of that type that no custom group holds. The ids are then
 * resolved against the catalog in chunks, filtered by visibility and, for live and radio, by the
 * parental filter, and mapped to PosterEntry in the order of the first occurrence of each id.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

class RawFavoriteEntries(
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val activePlaylistId: String,
    private val selectedFavoriteGroup: GeneralFavoriteGroup,
    private val movieFavs: List<FavoriteEntity>,
    private val seriesFavs: List<FavoriteEntity>,
    private val catalogDao: IptvDao,
    private val tvFavoriteGroups: List<String>,
    private val uiState: AppRootUiState,
    private val radioFavoriteGroups: List<String>
) {
        suspend operator fun invoke(): List<PosterEntry> {
            // Visibility is reloaded on every call, so changes saved to preferences since the last
            // build take effect.
            val visibilityState = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
            return when (selectedFavoriteGroup.contentType) {
                // For VOD and SERIES, a custom group name reads that group's ids, and no name
                // falls back to the unassigned movie or series favorites.
                ContentType.VOD -> mediaEntries(ContentType.VOD, selectedFavoriteGroup.customGroupName?.let { MediaCustomGroupStore.getIdsForGroup(prefs, activeUserProfileId, ContentType.VOD, it) } ?: mediaIdsForBase(ContentType.VOD), visibilityState)
                ContentType.SERIES -> mediaEntries(ContentType.SERIES, selectedFavoriteGroup.customGroupName?.let { MediaCustomGroupStore.getIdsForGroup(prefs, activeUserProfileId, ContentType.SERIES, it) } ?: mediaIdsForBase(ContentType.SERIES), visibilityState)
                ContentType.LIVE -> {
                    // Without a custom group: favorites not assigned to any TV group
                    val ids = selectedFavoriteGroup.customGroupName?.let { TvFavoriteGroupsStore.getIdsForGroup(prefs, activeUserProfileId, it) }
                        ?: tvFavoriteGroups.flatMap { TvFavoriteGroupsStore.getIdsForGroup(prefs, activeUserProfileId, it) }.toSet().let { assigned ->
                            TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.LIVE).filter { it !in assigned }
                        }
                    liveRadioEntries(ContentType.LIVE, ids, visibilityState)
                }
                ContentType.RADIO -> {
                    // Without a custom group: favorites not assigned to any radio group
                    val ids = selectedFavoriteGroup.customGroupName?.let { RadioUiStore.getIdsForGroup(prefs, activeUserProfileId, it) }
                        ?: radioFavoriteGroups.flatMap { RadioUiStore.getIdsForGroup(prefs, activeUserProfileId, it) }.toSet().let { assigned ->
                            TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.RADIO).filter { it !in assigned }
                        }
                    liveRadioEntries(ContentType.RADIO, ids, visibilityState)
                }
            }
        }

        /**
         * Example: movie favorites [5, 7, 9, 5] with 7 in some custom group give [5, 9]. Only VOD
         * and SERIES have favorite lists, and any other type yields an empty list.
         */
        private fun mediaIdsForBase(type: ContentType): List<Int> {
            val assigned = MediaCustomGroupStore.getGroups(prefs, activeUserProfileId, type)
                .flatMap { MediaCustomGroupStore.getIdsForGroup(prefs, activeUserProfileId, type, it.name) }
                .toSet()
            return when (type) {
                ContentType.VOD -> movieFavs.map { it.contentId }.filterNot { it in assigned }.distinct()
                ContentType.SERIES -> seriesFavs.map { it.contentId }.filterNot { it in assigned }.distinct()
                else -> emptyList()
            }
        }

        /**
         * If two favorites share a content id, associateBy keeps the last one.
         */
        private fun mediaFavoriteFallbacks(type: ContentType): Map<Int, FavoriteEntity> = when (type) {
            ContentType.VOD -> movieFavs.associateBy { it.contentId }
            ContentType.SERIES -> seriesFavs.associateBy { it.contentId }
            else -> emptyMap()
        }

        /**
         * Resolves media ids to posters. Catalog data takes precedence over the stored favorite,
         * which only fills a missing poster or year. Ids with no catalog row or hidden by
         * visibility are dropped.
         */
        private suspend fun mediaEntries(type: ContentType, ids: List<Int>, visibilityState: ContentVisibilityState): List<PosterEntry> {
            val favoriteFallbacks = mediaFavoriteFallbacks(type)
            // The group symbols and fallbacks are read before the empty check, so preference reads
            // happen even when the id list is empty.
            val itemSymbols = MediaCustomGroupStore.getGroupSymbolByItemId(prefs, activeUserProfileId, type)
            if (ids.isEmpty()) return emptyList()
            // The ids are queried in chunks of at most 800, so 1700 ids make three DAO calls of
            // 800, 800 and 100. The rows are then keyed by id.
            val streamsMap = ids.distinct().chunked(800)
                .flatMap { chunk -> catalogDao.getStreamsByIds(type.name, chunk) }
                .associateBy { it.id }
            // The result follows the order of ids, not the order of the DAO rows. Duplicates are
            // removed, keeping the first occurrence.
            return ids.distinct().mapNotNull { id ->
                val stream = streamsMap[id] ?: return@mapNotNull null
                val fallback = favoriteFallbacks[id]
                val symbol = itemSymbols[id]
                if (!visibilityState.isVisible(type, id, stream.categoryId)) return@mapNotNull null
                    val title = stream.name
                    PosterEntry(
                        id = id,
                        title = title,
                        streamUrl = "",
                        type = type,
                        posterUrl = stream.icon ?: fallback?.posterUrl,
                        year = stream.year ?: fallback?.year,
                        plot = stream.plot,
                        rating = stream.rating,
                        genre = stream.genre,
                        categoryId = stream.categoryId,
                        isFavorite = fallback != null || symbol != null,
                        customGroupSymbol = symbol,
                        tmdbId = stream.tmdbId
                    )
            }
        }

        /**
         * Resolves live or radio ids to posters with a fixed category label. Compared with
         * mediaEntries, it adds the adult-content check and fills in no fallbacks or metadata.
         */
        private suspend fun liveRadioEntries(type: ContentType, ids: List<Int>, visibilityState: ContentVisibilityState): List<PosterEntry> {
            if (ids.isEmpty()) return emptyList()
            val streamsMap = ids.distinct().chunked(800)
                .flatMap { chunk -> catalogDao.getStreamsByIds(type.name, chunk) }
                .associateBy { it.id }
            // The category id-to-name map for this type is read once and shared by every parental
            // check in the loop.
            val catNames = catalogDao.getCategories(type.name).associate { it.id to it.name }
            appRootUnlockedCategoryTargetIds(uiState.unlockedParentalCategories, type)
            return ids.distinct().mapNotNull { id ->
                val stream = streamsMap[id] ?: return@mapNotNull null
                if (!visibilityState.isVisible(type, stream.id, stream.categoryId)) return@mapNotNull null
                // Rows that pass visibility are still dropped when the parental filter hides them
                // as adult for the active profile.
                if (ParentalContentFilter.isStreamEntityAdultHidden(prefs, activeUserProfileId, catalogDao, stream, catNames)) return@mapNotNull null
                PosterEntry(id = stream.id, title = stream.name, streamUrl = "", type = type, posterUrl = stream.icon, category = if (type == ContentType.RADIO) "Radio" else "Chaîne TV", categoryId = stream.categoryId)
            }
        }

}
