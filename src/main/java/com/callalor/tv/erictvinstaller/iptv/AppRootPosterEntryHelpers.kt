/*
 * Turns catalog records of three shapes (provider streams, stored stream entities and poster rows)
 * into PosterEntry values for the poster grid, then loads sidebar previews and focus details from
 * them. Each builder looks up playback progress and watched keys, then passes the entry through
 * appRootDecorateFavoriteStatus so that favorite flags are merged the same way for both content
 * types. appRootLoadMediaCategoryPreviewEntries picks one data source per sidebar group, applies
 * the visibility filter and keeps at most 10 posters. appRootHandleFocusedPosterDetails shows a
 * poster from caches at once, then starts delayed artwork and metadata jobs. It hands each job
 * back through callbacks so that the next focus change can cancel it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamPosterRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns position divided by duration, clamped to 0..1. For example, 30000 ms of a 120000 ms item
 * gives 0.25, and a position past the end gives 1. There is no playback record, or the duration is
 * zero or negative, so the result is null and no progress is shown rather than dividing by zero.
 */
private fun appRootProgressForPlayback(playback: PlaybackEntity?): Float? {
    if (playback != null && playback.durationMs > 0L) {
        return (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f)
    }
    return null
}

/**
 * An entry without an id comes back unchanged. Otherwise it counts as a favorite if it already was
 * one, if the key "prefix:id" (for example "vod:42") is in favoriteKeys, or if any symbol is
 * mapped to the id. A mapped symbol replaces the entry's own symbol, and a missing one keeps it.
 */
internal fun appRootDecorateFavoriteStatus(
    entry: PosterEntry,
    favoriteContentPrefix: String,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>
): PosterEntry {
    val id = entry.id ?: return entry
    val symbol = favoriteSymbolById[id]
    return entry.copy(
        isFavorite = entry.isFavorite ||
            ("$favoriteContentPrefix:$id" in favoriteKeys) ||
            symbol != null,
        favoriteSymbol = symbol ?: entry.favoriteSymbol
    )
}

/**
 * Both playback and watched state are keyed by the string "vod:" plus the stream id. A watched key
 * forces progress to 1 whatever the playback record says. The url is empty when no api is given. A
 * null server timestamp becomes 0, but unlike series any other value is kept as is.
 * categoryIdOverride is used both as the entry's category and in the parental check.
 */
internal fun appRootBuildVodPosterEntry(
    stream: XtreamStream,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<String, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    isParentalProtected: (Int?, Int?) -> Boolean
): PosterEntry {
    val playback = playbackMap["vod:${stream.id}"]
    val watched = watchedKeys.contains("vod:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildVodUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.VOD,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = stream.serverAddedAtMs ?: 0L,
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "vod",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

/**
 * Same mapping as the XtreamStream overload, taken from a stored stream entity, so the two must be
 * changed together to keep VOD posters the same whatever their source.
 */
internal fun appRootBuildVodPosterEntry(
    stream: StreamEntity,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<String, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    isParentalProtected: (Int?, Int?) -> Boolean
): PosterEntry {
    val playback = playbackMap["vod:${stream.id}"]
    val watched = watchedKeys.contains("vod:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildVodUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.VOD,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = stream.serverAddedAtMs ?: 0L,
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "vod",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

/**
 * Same mapping again for the lighter poster row type used by the paged grid queries. Every field
 * read here must exist on StreamPosterRow.
 */
internal fun appRootBuildVodPosterEntry(
    stream: StreamPosterRow,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<String, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    isParentalProtected: (Int?, Int?) -> Boolean
): PosterEntry {
    val playback = playbackMap["vod:${stream.id}"]
    val watched = watchedKeys.contains("vod:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildVodUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.VOD,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = stream.serverAddedAtMs ?: 0L,
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "vod",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

// Non-positive server timestamps count as unknown.
private fun appRootResolveSeriesAddedAtMs(serverAddedAtMs: Long?): Long =
    serverAddedAtMs?.takeIf { it > 0L } ?: 0L

/**
 * Unlike VOD, the series playback map is keyed by the integer series id, while the watched key is
 * still the string "series:" plus the id. The added time goes through the resolver above, so 0 or
 * a negative server value becomes 0. The update dot is always requested when the entry is shown
 * under the recent updates category. Otherwise its decision is left to
 * shouldDisplaySeriesRecentUpdateDot with the server added and modified times and the acknowledged
 * modified time.
 */
internal fun appRootBuildSeriesPosterEntry(
    stream: XtreamStream,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<Int, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    recentUpdatesCategoryId: Int,
    isParentalProtected: (Int?, Int?) -> Boolean,
    acknowledgedModifiedAtMs: Long?
): PosterEntry {
    val playback = playbackMap[stream.id]
    val watched = watchedKeys.contains("series:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildSeriesUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.SERIES,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = appRootResolveSeriesAddedAtMs(stream.serverAddedAtMs),
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            showRecentUpdateDot = shouldDisplaySeriesRecentUpdateDot(
                forceRecentUpdatesCategoryDot = categoryIdOverride == recentUpdatesCategoryId,
                serverAddedAtMs = stream.serverAddedAtMs,
                serverModifiedAtMs = stream.serverModifiedAtMs,
                acknowledgedModifiedAtMs = acknowledgedModifiedAtMs
            ),
            serverModifiedAtMs = stream.serverModifiedAtMs,
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "series",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

/**
 * Same series mapping for stored stream entities. Keep it in step with the other two series
 * overloads.
 */
internal fun appRootBuildSeriesPosterEntry(
    stream: StreamEntity,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<Int, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    recentUpdatesCategoryId: Int,
    isParentalProtected: (Int?, Int?) -> Boolean,
    acknowledgedModifiedAtMs: Long?
): PosterEntry {
    val playback = playbackMap[stream.id]
    val watched = watchedKeys.contains("series:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildSeriesUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.SERIES,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = appRootResolveSeriesAddedAtMs(stream.serverAddedAtMs),
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            showRecentUpdateDot = shouldDisplaySeriesRecentUpdateDot(
                forceRecentUpdatesCategoryDot = categoryIdOverride == recentUpdatesCategoryId,
                serverAddedAtMs = stream.serverAddedAtMs,
                serverModifiedAtMs = stream.serverModifiedAtMs,
                acknowledgedModifiedAtMs = acknowledgedModifiedAtMs
            ),
            serverModifiedAtMs = stream.serverModifiedAtMs,
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "series",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

/**
 * Same series mapping for poster rows.
 */
internal fun appRootBuildSeriesPosterEntry(
    stream: StreamPosterRow,
    categoryIdOverride: Int?,
    api: XtreamApi?,
    playbackMap: Map<Int, PlaybackEntity>,
    watchedKeys: Set<String>,
    favoriteKeys: Set<String>,
    favoriteSymbolById: Map<Int, String>,
    recentUpdatesCategoryId: Int,
    isParentalProtected: (Int?, Int?) -> Boolean,
    acknowledgedModifiedAtMs: Long?
): PosterEntry {
    val playback = playbackMap[stream.id]
    val watched = watchedKeys.contains("series:${stream.id}")
    return appRootDecorateFavoriteStatus(
        entry = PosterEntry(
            id = stream.id,
            title = stream.name,
            url = api?.buildSeriesUrl(stream.id, stream.containerExtension).orEmpty(),
            contentType = ContentType.SERIES,
            posterUrl = stream.icon,
            year = stream.year,
            overview = stream.plot,
            rating = stream.rating,
            genre = stream.genre,
            categoryId = categoryIdOverride,
            addedAtMs = appRootResolveSeriesAddedAtMs(stream.serverAddedAtMs),
            watchProgress = if (watched) 1f else appRootProgressForPlayback(playback),
            isParentalProtected = isParentalProtected(stream.id, categoryIdOverride),
            showRecentUpdateDot = shouldDisplaySeriesRecentUpdateDot(
                forceRecentUpdatesCategoryDot = categoryIdOverride == recentUpdatesCategoryId,
                serverAddedAtMs = stream.serverAddedAtMs,
                serverModifiedAtMs = stream.serverModifiedAtMs,
                acknowledgedModifiedAtMs = acknowledgedModifiedAtMs
            ),
            serverModifiedAtMs = stream.serverModifiedAtMs,
            providerTmdbId = stream.tmdbId
        ),
        favoriteContentPrefix = "series",
        favoriteKeys = favoriteKeys,
        favoriteSymbolById = favoriteSymbolById
    )
}

/**
 * Builds at most 10 preview posters for one sidebar group. The visibility filter is applied before
 * the cut to 10, and every result has an empty url.
 */
internal suspend fun appRootLoadMediaCategoryPreviewEntries(
    type: ContentType,
    displayGroups: List<SidebarDisplayGroup>,
    groupIndex: Int,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    allSelectionIndex: Int,
    newCategoryId: Int,
    recentUpdatesCategoryId: Int,
    platformInitialPosterPageSize: Int,
    stableKeyForGroup: (SidebarDisplayGroup) -> String,
    platformKeyForSelectionIndex: (Int) -> String?,
    categories: List<XtreamCategory>,
    catalogDao: IptvDao,
    onPlatformRowsCachePut: (String, List<StreamPosterRow>) -> Unit,
    buildPosterEntryFromRow: (StreamPosterRow) -> PosterEntry,
    buildPosterEntryFromEntity: (StreamEntity) -> PosterEntry,
    buildPosterEntryFromStream: (XtreamStream) -> PosterEntry,
    resolveNewStreams: suspend (ContentType) -> List<XtreamStream>,
    resolveRecentSeriesUpdates: suspend () -> List<XtreamStream>
): List<PosterEntry> {
    // The visibility state is loaded before the group lookup, and its hashCode also keys the
    // platform preview cache below.
    val visibilityState = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    // A group index outside displayGroups gives no previews.
    val sourceGroup = displayGroups.getOrNull(groupIndex) ?: return emptyList()
    val filterState = visibilityState

    // A group that already holds entries is sorted with the mode stored for this profile,
    // playlist, type and stable group key. It is then filtered and cut to 10, with no database
    // access.
    if (sourceGroup.entries.isNotEmpty()) {
        val mode = MediaPosterSortStore.load(
            prefs,
            activeUserProfileId,
            activePlaylistId,
            type,
            stableKeyForGroup(sourceGroup)
        )
        return ContentVisibilityFilter
            .filterPosterEntries(filterState, applyMediaPosterSort(sourceGroup.entries, mode))
            .take(10)
    }

    // Preview entries carry no playback URL.
    return withContext(Dispatchers.IO) {
        val sourceCategoryId = sourceGroup.realCategoryId
        // For the "all" selection, 40 rows are fetched and filtered before the cut to 10. If more
        // than 30 of those 40 are hidden, fewer than 10 previews come back.
        if (sourceGroup.selectionIndex == allSelectionIndex) {
            catalogDao.getAllActiveStreamPosterRowsPage(type.name, limit = 40, offset = 0)
                .let { rows -> ContentVisibilityFilter.filterPosterRows(filterState, type, rows) }
                .take(10)
                .map { row -> buildPosterEntryFromRow(row).copy(url = "") }
        } else if (platformKeyForSelectionIndex(sourceGroup.selectionIndex) != null) {
            // The key was already checked to be non-null in the condition, and this second call
            // reads it again for use. If that read gives null, the result is empty.
            val platformKey = platformKeyForSelectionIndex(sourceGroup.selectionIndex) ?: return@withContext emptyList()
            // The filtered rows are put into the cache before the cut to 10, so the cache holds up
            // to platformInitialPosterPageSize rows. Its key "platformKey|preview|hash" keeps
            // results for different visibility states apart.
            catalogDao.getStreamPosterRowsByPlatformKeyPage(
                contentType = type.name,
                platformKey = platformKey,
                limit = platformInitialPosterPageSize,
                offset = 0
            )
                .let { rows -> ContentVisibilityFilter.filterPosterRows(filterState, type, rows) }
                .also { rows ->
                    onPlatformRowsCachePut(
                        "$platformKey|preview|${visibilityState.hashCode()}",
                        rows
                    )
                }
                .take(10)
                .map { row -> buildPosterEntryFromRow(row).copy(url = "") }
        } else if (sourceCategoryId == newCategoryId) {
            // The synthetic "new" category takes its streams from the caller's resolver rather
            // than from a category query.
            resolveNewStreams(type)
                .let { streams -> ContentVisibilityFilter.filterXtreamStreams(filterState, type, streams) }
                .take(10)
                .map { stream -> buildPosterEntryFromStream(stream).copy(url = "") }
        } else if (
            type == ContentType.SERIES &&
            sourceCategoryId == recentUpdatesCategoryId
        ) {
            // Recent series updates are used only for SERIES. For other types, a group with this
            // id falls through to the sign checks below.
            resolveRecentSeriesUpdates()
                .let { streams -> ContentVisibilityFilter.filterXtreamStreams(filterState, type, streams) }
                .take(10)
                .map { stream -> buildPosterEntryFromStream(stream).copy(url = "") }
        } else if (sourceCategoryId != null && sourceCategoryId < 0) {
            // Negative ids are custom groups stored per profile.
            val category = categories.getOrNull(sourceGroup.realCategoryIndex ?: -1) ?: return@withContext emptyList()
            // Custom group members are looked up by the category's name. An empty member list
            // returns at once without querying.
            val ids = MediaCustomGroupStore.getIdsForGroup(prefs, activeUserProfileId, type, category.name)
            if (ids.isEmpty()) {
                emptyList()
            } else {
                // All member streams are loaded by id with no limit, then filtered and cut to 10.
                catalogDao.getStreamsByIds(type.name, ids)
                    .let { rows -> ContentVisibilityFilter.filterStreamEntities(filterState, rows) }
                    .take(10)
                    .map { stream -> buildPosterEntryFromEntity(stream).copy(url = "") }
            }
        } else if (sourceCategoryId != null && sourceCategoryId > 0) {
            // A real positive category reads at most 40 active streams, so as with "all", heavy
            // filtering can leave fewer than 10.
            catalogDao.getActiveStreamsByCategoryLimit(
                type = type.name,
                categoryId = sourceCategoryId,
                limit = 40
            )
                .let { rows -> ContentVisibilityFilter.filterStreamEntities(filterState, rows) }
                .take(10)
                .map { stream -> buildPosterEntryFromEntity(stream).copy(url = "") }
        } else {
            // A null or zero category id matches no source and gives no previews.
            emptyList()
        }
    }
}

/**
 * Shows the focused poster at once from the caches. It then starts up to two delayed jobs, one for
 * artwork after 120 ms and one for metadata after 220 ms. The jobs from the previous focus are
 * passed in and cancelled first. Because of this, a fast run of focus changes cancels each job
 * while it is still waiting, and only the last focus fetches. Callers must store the new jobs
 * given through onArtworkJobChange and onDetailJobChange and pass them back on the next call, or
 * older jobs cannot be cancelled.
 */
internal fun appRootHandleFocusedPosterDetails(
    type: ContentType,
    entry: PosterEntry,
    sortedEntries: List<PosterEntry>,
    selectedPlatformKey: String,
    scope: CoroutineScope,
    api: XtreamApi,
    catalogDao: IptvDao,
    vodInfoCache: VodInfoCache,
    currentArtworkJob: Job?,
    currentDetailJob: Job?,
    onArtworkJobChange: (Job?) -> Unit,
    onDetailJobChange: (Job?) -> Unit,
    update: (PosterEntry) -> Unit,
    cachedCatalogArtwork: (ContentType, Int) -> CatalogArtworkCache.CachedArtwork?,
    mergePosterCaches: (PosterEntry, VodInfoCache.CachedInfo?, CatalogArtworkCache.CachedArtwork?) -> PosterEntry,
    filterPosterProvidersForPlatform: (PosterEntry, String?) -> PosterEntry,
    resolveAndPersistCatalogArtwork: suspend (
        ContentType,
        Int,
        PosterEntry,
        String?,
        String?
    ) -> CatalogArtworkCache.CachedArtwork?,
    schedulePosterArtworkPrefetch: (ContentType, List<PosterEntry>, Int, Int) -> Unit,
    loadFocusPosterMetadata: suspend (
        Int,
        XtreamApi,
        IptvDao,
        VodInfoCache,
        PosterEntry,
        VodInfoCache.CachedInfo?,
        CatalogArtworkCache.CachedArtwork?,
        String?
    ) -> PosterEntry
) {
    // An entry without an id returns before anything is cancelled, so jobs started for an earlier
    // focus keep running.
    val entryId = entry.id ?: return
    // Whether this cached info is null decides below whether the metadata job is started at all.
    val cachedInfo = appRootUsableCachedInfo(
        entry,
        type,
        vodInfoCache.get(entryId)
    )
    val cachedArtwork = appRootUsableCachedArtwork(
        entry,
        cachedCatalogArtwork(type, entryId)
    )
    // quickEntry is also the base that both later jobs merge into, so their updates start from
    // cache data, not from any newer state.
    val quickEntry = mergePosterCaches(
        entry,
        cachedInfo,
        cachedArtwork
    )
    // This first update happens at once, so the details panel never waits for the network.
    update(filterPosterProvidersForPlatform(quickEntry, selectedPlatformKey))
    // Prefetch is scheduled around the focused index, with 10 passed as the last argument. It runs
    // only when the entry is found in sortedEntries.
    sortedEntries.indexOfFirst { it.id == entryId }.takeIf { it >= 0 }?.let { focusedIndex ->
        schedulePosterArtworkPrefetch(type, sortedEntries, focusedIndex, 10)
    }

    // The old artwork job is cancelled even when no new one is needed, so a late result for an
    // earlier poster cannot overwrite this one.
    currentArtworkJob?.cancel()
    // Only fetch artwork when no cached backdrop is available.
    if (cachedArtwork?.backdropUrl.isNullOrBlank()) {
        onArtworkJobChange(
            scope.launch {
                // This pause lets the next focus change cancel the job before any I/O starts.
                delay(120)
                // Artwork resolution and persistence run on the IO dispatcher, and the update
                // below runs back in the scope's context.
                val artwork = withContext(Dispatchers.IO) {
                    resolveAndPersistCatalogArtwork(
                        type,
                        entryId,
                        quickEntry,
                        cachedInfo?.origin,
                        cachedInfo?.year ?: quickEntry.year
                    )
                }
                // A null result leaves the quick entry on screen unchanged.
                if (artwork != null) {
                    update(
                        filterPosterProvidersForPlatform(
                            mergePosterCaches(
                                quickEntry,
                                cachedInfo,
                                artwork
                            ),
                            selectedPlatformKey
                        )
                    )
                }
            }
        )
    }

    // As with artwork, the old detail job is always cancelled before a new one might be started.
    currentDetailJob?.cancel()
    // The metadata job runs only when there was no usable cached info. In that case
    // cachedInfo?.origin inside it is always null, so the origin falls back to quickEntry.origin
    // and then to the title.
    if (cachedInfo == null) {
        onDetailJobChange(
            scope.launch {
                delay(220)
                val artwork = withContext(Dispatchers.IO) {
                    // A failed lookup of the provider's TMDB id gives null rather than ending the
                    // job.
                    val providerTmdbId = runCatching {
                        catalogDao.getProviderTmdbIdOfStream(type.name, entryId)
                    }.getOrNull()
                    // The artwork cache is read again here, because the artwork job may have
                    // filled it during the wait. A cached record is reused only if the identity
                    // policy says it still matches the provider's TMDB id. Otherwise artwork is
                    // resolved again.
                    cachedCatalogArtwork(type, entryId)
                        ?.takeIf { cached ->
                            CatalogArtworkIdentityPolicy.isCurrent(providerTmdbId, cached.tmdbId, true)
                        }
                        ?: resolveAndPersistCatalogArtwork(
                            type,
                            entryId,
                            quickEntry,
                            cachedInfo?.origin ?: quickEntry.origin ?: quickEntry.title,
                            cachedInfo?.year ?: quickEntry.year
                        )
                }
                // The selected platform key is passed into the metadata loader, and its result is
                // shown as given, without the provider filter used for the other updates.
                val detailedEntry = loadFocusPosterMetadata(
                    entryId,
                    api,
                    catalogDao,
                    vodInfoCache,
                    quickEntry,
                    cachedInfo,
                    artwork,
                    selectedPlatformKey
                )
                update(detailedEntry)
            }
        )
    }
}
