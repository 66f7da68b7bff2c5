/*
 * Builds, checks and refreshes what poster grids show for Xtream VOD and series categories: cached
 * synopsis and artwork data, parental flags, provider lists and the pages of streams to display.
 * Cached artwork and info reach a poster only after identity checks that compare TMDB ids, content
 * type and year, all resting on CatalogArtworkIdentityPolicy. Artwork flows one way: the prefetch
 * scheduler picks a window of posters, asks whether each needs a refresh, and hands misses to a
 * resolver that reads the cache, looks up TMDB and writes the result back under a scope key.
 * Poster pages are read from the repository's cached streams through a caller-supplied visibility
 * filter, and the load result feeds the "more" request for the next page.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every part is trimmed and a null playlist id adds nothing between its separators, so changing
 * the playlist, server or any credential gives a different scope and a separate artwork cache.
 */
fun appRootPosterArtworkScopeKey(
    activePlaylistId: String?,
    serverUrl: String,
    username: String,
    password: String
): String =
    sha256Hex(
        "artwork|${activePlaylistId?.trim().orEmpty()}|${serverUrl.trim()}|${username.trim()}|${password.trim()}"
    )

/**
 * Cached info overrides the entry field by field, and the entry keeps its own value wherever the
 * cached field is null. The backdrop prefers dedicated artwork, then the info backdrop, then the
 * entry's own.
 */
internal fun appRootMergePosterCaches(
    entry: PosterEntry,
    cachedInfo: VodInfoCache.CachedInfo? = null,
    cachedArtwork: CatalogArtworkCache.CachedArtwork? = null
): PosterEntry {
    // Info or artwork that fails the identity check is dropped entirely rather than partly merged.
    val trustedInfo = cachedInfo?.takeIf { appRootCachedInfoIsOfEntryWork(entry, it) }
    val trustedArtwork = cachedArtwork?.takeIf { appRootArtworkIsOfEntryWork(entry, it) }
    val counts = if (entry.contentType == ContentType.SERIES && entry.id != null) {
        // Any exception from the counts cache leaves the entry's season and episode counts
        // unchanged.
        runCatching { SeriesCountsCache.getForActive(entry.id!!) }.getOrNull()
    } else {
        null
    }
    return entry.copy(
        year = trustedInfo?.year ?: entry.year,
        overview = trustedInfo?.plot ?: entry.overview,
        rating = trustedInfo?.rating ?: entry.rating,
        genre = trustedInfo?.genres ?: entry.genre,
        providers = trustedInfo?.providers ?: entry.providers,
        providerLogos = trustedInfo?.providerLogos ?: entry.providerLogos,
        certification = trustedInfo?.certification ?: entry.certification,
        cast = trustedInfo?.cast ?: entry.cast,
        director = trustedInfo?.director ?: entry.director,
        duration = trustedInfo?.duration ?: entry.duration,
        releaseDate = trustedInfo?.releaseDate ?: entry.releaseDate,
        backdropUrl = trustedArtwork?.backdropUrl ?: trustedInfo?.backdropUrl ?: entry.backdropUrl,
        origin = trustedInfo?.origin ?: entry.origin,
        seasonCount = counts?.seasons ?: entry.seasonCount,
        episodeCount = counts?.episodes ?: entry.episodeCount
    )
}

/**
 * An existing content type is never replaced, and the protected flag can only be switched on here,
 * never cleared.
 */
internal fun appRootDecoratePosterParental(
    entry: PosterEntry,
    contentType: ContentType?,
    adultCategoryLocked: Boolean
): PosterEntry = entry.copy(
    contentType = entry.contentType ?: contentType,
    isParentalProtected = entry.isParentalProtected || adultCategoryLocked
)

internal fun appRootIsPosterLockedForOpen(entry: PosterEntry, adultCategoryLocked: Boolean): Boolean =
    entry.isParentalProtected || adultCategoryLocked

/**
 * A null or blank platform key returns the entry untouched. Otherwise names and logos are both
 * replaced by the filtered pair, keeping them aligned.
 */
internal fun appRootFilterPosterProvidersForPlatform(entry: PosterEntry, platformKey: String?): PosterEntry {
    val normalizedPlatformKey = platformKey?.trim().orEmpty()
    if (normalizedPlatformKey.isBlank()) return entry
    val filtered = TmdbClient.filterProvidersForPlatform(
        platformKey = normalizedPlatformKey,
        names = entry.providers,
        logos = entry.providerLogos
    )
    return entry.copy(
        providers = filtered.first,
        providerLogos = filtered.second
    )
}

/**
 * Without a focus index the first windowSize items are taken. With one, e.g. aroundIndex 20 and
 * windowSize 16: after = max(10, 6) = 10, so items 15 through 30 are scoped. Entries without an id
 * and repeated ids are removed after windowing, so fewer than windowSize may come back.
 */
internal fun appRootPosterArtworkPrefetchCandidates(
    items: List<PosterEntry>,
    aroundIndex: Int? = null,
    windowSize: Int = 16
): List<PosterEntry> {
    val limit = windowSize.coerceAtLeast(1)
    val scoped = if (aroundIndex == null) {
        items.take(limit)
    } else {
        // Five items before the focused one, the rest of the window after it.
        val after = (windowSize - 6).coerceAtLeast(6)
        val start = (aroundIndex - 5).coerceAtLeast(0)
        val end = (aroundIndex + after + 1).coerceAtMost(items.size)
        items.subList(start, end)
    }
    return scoped
        .filter { it.id != null }
        .distinctBy { it.id }
        .take(limit)
}

/**
 * The pause between prefetched posters is longer on devices detected as Fire TV.
 */
fun appRootPosterArtworkPrefetchThrottleMs(): Long =
    if (DeviceProfile.isAmazonFireTv()) 120L else 45L

/**
 * Only VOD and series categories are refreshed. A non-positive category sync time counts as never
 * synced.
 */
fun appRootShouldRefreshFocusedPosterCategory(
    type: ContentType,
    categoryLastSyncMs: Long,
    typeLastSyncMs: Long,
    nowMs: Long,
    refreshIntervalMs: Long
): Boolean {
    if (type != ContentType.VOD && type != ContentType.SERIES) return false
    // In that case the type-wide timestamp decides: refresh if the type was never synced or is
    // stale. Example: interval 3,600,000, type synced at 1,000, now 3,601,000 gives exactly the
    // interval, so it refreshes.
    val lastSync = categoryLastSyncMs.takeIf { it > 0L } ?: return typeLastSyncMs <= 0L || (nowMs - typeLastSyncMs) >= refreshIntervalMs
    return (nowMs - lastSync) >= refreshIntervalMs
}

/**
 * Any other type yields null, which makes the artwork resolver give up after its cache check.
 */
fun appRootPosterExpectedTmdbMediaType(type: ContentType): String? = when (type) {
    ContentType.VOD -> "movie"
    ContentType.SERIES -> "tv"
    else -> null
}

/**
 * Each check is skipped when the entry lacks that field, and the media type check also needs the
 * artwork to carry one. The year comparison uses the entry's year, else its release date, else its
 * title.
 */
internal fun appRootArtworkMatchesEntry(
    entry: PosterEntry,
    artwork: CatalogArtworkCache.CachedArtwork
): Boolean {
    if (entry.id != null && entry.id != artwork.contentId) return false
    // Content types are compared by enum name, the same form appRootBuildCatalogArtwork stores.
    if (entry.contentType != null && entry.contentType!!.name != artwork.contentType) return false
    val mediaType = entry.contentType?.let(::appRootPosterExpectedTmdbMediaType)
    if (mediaType != null && artwork.mediaType != null && artwork.mediaType != mediaType) return false
    return CatalogIdentityCachePolicy.yearsDoNotConflict(
        primaryTitle = entry.year ?: entry.releaseDate ?: entry.title,
        candidateTitle = artwork.yearLabel
    )
}

internal fun appRootArtworkIsOfEntryWork(
    entry: PosterEntry,
    artwork: CatalogArtworkCache.CachedArtwork
): Boolean = CatalogArtworkIdentityPolicy.isCurrent(
    providerTmdbId = entry.providerTmdbId,
    cachedTmdbId = artwork.tmdbId,
    matchesByYearRule = appRootArtworkMatchesEntry(entry, artwork)
)

/**
 * The content types count as the same when either side is unknown.
 */
internal fun appRootCachedInfoIsOfEntryWork(
    entry: PosterEntry,
    cached: VodInfoCache.CachedInfo
): Boolean = CatalogArtworkIdentityPolicy.infoIsCurrent(
    providerTmdbId = entry.providerTmdbId,
    infoTmdbId = cached.tmdbId,
    sameContentType = cached.contentType == null || entry.contentType == null ||
        cached.contentType == entry.contentType?.name,
    matchesByYearRule = CatalogIdentityCachePolicy.yearsDoNotConflict(
        primaryTitle = entry.year ?: entry.releaseDate ?: entry.title,
        candidateTitle = cached.year ?: cached.releaseDate
    )
)

/**
 * Passes the year rule as satisfied, so only the TMDB ids are judged; this accepts more than
 * appRootArtworkIsOfEntryWork.
 */
internal fun appRootUsableCachedArtwork(
    entry: PosterEntry,
    cached: CatalogArtworkCache.CachedArtwork?
): CatalogArtworkCache.CachedArtwork? = cached?.takeIf { candidate ->
    CatalogArtworkIdentityPolicy.isCurrent(
        entry.providerTmdbId,
        candidate.tmdbId,
        matchesByYearRule = true
    )
}

/**
 * The entry's own content type is preferred, with the given type used when it has none.
 */
internal fun appRootUsableCachedInfo(
    entry: PosterEntry,
    type: ContentType,
    cached: VodInfoCache.CachedInfo?
): VodInfoCache.CachedInfo? = cached?.takeIf { candidate ->
    CatalogArtworkIdentityPolicy.infoIsCurrent(
        entry.providerTmdbId,
        candidate.tmdbId,
        sameContentType = candidate.contentType == null ||
            candidate.contentType == (entry.contentType ?: type).name,
        matchesByYearRule = true
    )
}

/**
 * Returns true when nothing is cached, when the cached backdrop is blank, or when the cached
 * record no longer matches the work. The TMDB id is taken from the parameter, not from the entry.
 */
internal fun appRootShouldRefreshPosterArtwork(
    entry: PosterEntry,
    cached: CatalogArtworkCache.CachedArtwork?,
    providerTmdbId: Int? = null
): Boolean {
    return cached?.takeIf { !it.backdropUrl.isNullOrBlank() }
        ?.let { artwork -> !CatalogArtworkIdentityPolicy.isCurrent(providerTmdbId, artwork.tmdbId, appRootArtworkMatchesEntry(entry, artwork)) }
        ?: true
}

fun appRootBuildCatalogArtwork(
    scopeKey: String,
    type: ContentType,
    contentId: Int,
    tmdbHit: TmdbClient.TmdbSearchHit,
    cachedAtMs: Long
): CatalogArtworkCache.CachedArtwork = CatalogArtworkCache.CachedArtwork(
    scopeKey = scopeKey,
    contentType = type.name,
    contentId = contentId,
    tmdbId = tmdbHit.id,
    mediaType = tmdbHit.mediaType,
    backdropUrl = tmdbHit.backdropUrl,
    posterUrl = tmdbHit.posterUrl,
    matchedTitle = tmdbHit.title,
    yearLabel = tmdbHit.year,
    cachedAtMs = cachedAtMs
)

/**
 * Lookups are keyed by scope, type name and stream id, matching the key used by put and remove in
 * the resolver.
 */
fun appRootCachedCatalogArtwork(
    catalogArtworkCache: CatalogArtworkCache,
    scopeKey: String,
    type: ContentType,
    contentId: Int
): CatalogArtworkCache.CachedArtwork? = catalogArtworkCache.get(scopeKey, type.name, contentId)

/**
 * Detection depends only on looksAdultLabel applied to the category name.
 */
fun appRootAdultCategoryIdsForType(
    categories: List<XtreamCategory>,
    type: ContentType
): Set<Int> = categories
    .filter { it.type == type && looksAdultLabel(it.name) }
    .map { it.id }
    .toSet()

/**
 * Only live categories count, and only those the callback reports unlocked.
 */
fun appRootUnlockedAdultLiveCategoryIds(
    categories: List<XtreamCategory>,
    isUnlocked: (categoryId: Int) -> Boolean
): Set<Int> = categories
    .filter { it.type == ContentType.LIVE && looksAdultLabel(it.name) && isUnlocked(it.id) }
    .map { it.id }
    .toSet()

/**
 * Checks the cache first, then resolves either by title search or by the provider's exact TMDB id,
 * and writes any hit back under the same key, overwriting the old record.
 */
internal suspend fun appRootResolveAndPersistCatalogArtwork(
    catalogArtworkCache: CatalogArtworkCache,
    scopeKey: String,
    type: ContentType,
    contentId: Int,
    fallbackEntry: PosterEntry,
    primaryTitle: String? = null,
    explicitYear: String? = null,
    providerTmdbId: Int? = null,
    nowMs: Long,
    resolveCatalogTmdbHit: suspend (
        mediaType: String,
        primaryTitle: String?,
        fallbackTitle: String,
        explicitYear: String?
    ) -> TmdbClient.TmdbSearchHit?
): CatalogArtworkCache.CachedArtwork? {
    // Zero and negative provider ids are treated as absent.
    val expectedTmdbId = providerTmdbId?.takeIf { it > 0 }
    val cachedArtwork = appRootCachedCatalogArtwork(catalogArtworkCache, scopeKey, type, contentId)
    // The year check uses the explicit year in place of the entry's when one is given.
    if (cachedArtwork != null && CatalogArtworkIdentityPolicy.isCurrent(
            expectedTmdbId,
            cachedArtwork.tmdbId,
            appRootArtworkMatchesEntry(
                fallbackEntry.copy(year = explicitYear ?: fallbackEntry.year),
                cachedArtwork
            )
        )
    ) {
        return cachedArtwork
    }

    // This runs after the cache check, so a current cached record is still returned for other
    // types.
    val mediaType = appRootPosterExpectedTmdbMediaType(type) ?: return null
    if (expectedTmdbId == null) {
        // A search miss returns null and leaves any stale cached record in place.
        val resolvedHit = resolveCatalogTmdbHit(
            mediaType,
            primaryTitle,
            fallbackEntry.title,
            explicitYear ?: fallbackEntry.year
        ) ?: return null
        val resolvedArtwork = appRootBuildCatalogArtwork(scopeKey, type, contentId, resolvedHit, nowMs)
        catalogArtworkCache.put(scopeKey, type.name, contentId, resolvedArtwork)
        return resolvedArtwork
    }

    // A provider TMDB id pins the lookup to that exact work.
    val explicitHit = TmdbClient.fetchWorkHit(
        apiKey = "YOUR_TMDB_API_KEY",
        mediaType = mediaType,
        id = expectedTmdbId
    ).hit
    // When the cache holds a different work than the pinned id, the record is removed only if the
    // exact fetch failed; on success the put below overwrites it.
    if (cachedArtwork != null && CatalogArtworkIdentityPolicy.mustDiscard(
            expectedTmdbId,
            cachedArtwork.tmdbId
        )
    ) {
        // A failing log call cannot abort the resolve.
        runCatching {
            Log.i(
                "EricTV.habillage",
                "autre oeuvre en cache type=${type.name} flux=$contentId cache=${cachedArtwork.tmdbId} numero=$expectedTmdbId refait=${explicitHit != null}"
            )
        }
        if (explicitHit == null) {
            catalogArtworkCache.remove(scopeKey, type.name, contentId, cachedArtwork)
        }
    }
    if (explicitHit == null) return null
    val resolvedArtwork = appRootBuildCatalogArtwork(scopeKey, type, contentId, explicitHit, nowMs)
    catalogArtworkCache.put(scopeKey, type.name, contentId, resolvedArtwork)
    return resolvedArtwork
}

/**
 * Returns the previous job untouched, still running, when there are no items, playback is active
 * or no candidate has an id; otherwise the previous job is cancelled before the new one starts.
 */
internal fun appRootSchedulePosterArtworkPrefetch(
    previousJob: Job?,
    scope: CoroutineScope,
    type: ContentType,
    items: List<PosterEntry>,
    aroundIndex: Int? = null,
    windowSize: Int = 16,
    isPlaybackActive: () -> Boolean,
    cachedCatalogArtwork: (ContentType, Int) -> CatalogArtworkCache.CachedArtwork?,
    providerTmdbIdOfStream: suspend (ContentType, Int) -> Int?,
    resolveAndPersistCatalogArtwork: suspend (
        ContentType,
        Int,
        PosterEntry,
        String?
    ) -> CatalogArtworkCache.CachedArtwork?
): Job? {
    if (items.isEmpty()) return previousJob
    if (isPlaybackActive()) return previousJob
    val candidates = appRootPosterArtworkPrefetchCandidates(
        items = items,
        aroundIndex = aroundIndex,
        windowSize = windowSize
    )
    if (candidates.isEmpty()) return previousJob
    previousJob?.cancel()
    val throttleMs = appRootPosterArtworkPrefetchThrottleMs()
    return scope.launch(Dispatchers.IO) {
        // Playback is rechecked before each poster, and the whole job stops once it starts.
        candidates.forEach { entry ->
            if (isPlaybackActive()) return@launch
            val id = entry.id ?: return@forEach
            val cached = cachedCatalogArtwork(type, id)
            // The provider id is only looked up when something is cached, because with no cache
            // the refresh is needed anyway; a failed lookup counts as no id.
            val explicitTmdbId = cached?.let { _ ->
                runCatching { providerTmdbIdOfStream(type, id) }.getOrNull()
            }
            if (appRootShouldRefreshPosterArtwork(entry, cached, explicitTmdbId)) {
                // Errors are swallowed so one failed poster does not end the loop.
                runCatching {
                    resolveAndPersistCatalogArtwork(
                        type,
                        id,
                        entry,
                        entry.year
                    )
                }
            }
            // The delay follows every candidate, refreshed or not, and is also a point where
            // cancellation takes effect.
            delay(throttleMs)
        }
    }
}

/**
 * Reads cached streams page by page until the target count of visible streams is reached, then
 * reports whether any visible stream remains.
 */
suspend fun appRootReadVisiblePosterWindow(
    xtreamRepo: XtreamRepository,
    type: ContentType,
    categoryId: Int,
    requestedVisibleCount: Int,
    mediaSortMode: MediaPosterSortMode = MediaPosterSortMode.ORIGIN,
    initialPosterPageSize: Int,
    posterPageSize: Int,
    filterVisiblePosterStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>
): AppRootPosterWindowReadResult {
    val total = xtreamRepo.countCachedActiveStreams(type, categoryId)
    if (total <= 0) return AppRootPosterWindowReadResult(streams = emptyList(), hasMore = false)
    if (mediaSortMode != MediaPosterSortMode.ORIGIN) xtreamRepo.ensureMediaSortKeys(type)

    // The target never falls below the initial page size.
    val target = requestedVisibleCount.coerceAtLeast(initialPosterPageSize)
    val loaded = ArrayList<XtreamStream>(target)
    var offset = 0

    while (offset < total && loaded.size < target) {
        // Example: target 40, initial 40; a 40-row page with 30 visible loads 30. The next limit
        // is max(10, 40) = 40; if that page has 25 visible, 10 are added and hasMore is returned
        // as true.
        val limit = (target - loaded.size).coerceAtLeast(initialPosterPageSize)
        val page = xtreamRepo.getCachedActiveStreamsPage(type, categoryId, offset, limit, mediaSortMode)
        if (page.isEmpty()) break
        val visiblePage = filterVisiblePosterStreams(type, page)
        if (visiblePage.isNotEmpty()) {
            val slotsLeft = (target - loaded.size).coerceAtLeast(0)
            loaded.addAll(visiblePage.take(slotsLeft))
            if (visiblePage.size > slotsLeft) {
                return AppRootPosterWindowReadResult(streams = loaded, hasMore = true)
            }
        }
        // The offset advances by raw rows, not visible ones, because the filter can drop rows from
        // a page.
        offset += page.size
        // A short page means the cached rows are exhausted.
        if (page.size < limit) break
    }

    if (offset >= total) {
        return AppRootPosterWindowReadResult(streams = loaded, hasMore = false)
    }

    // Probe the remaining pages to tell whether any visible stream is left.
    while (offset < total) {
        val next = xtreamRepo.getCachedActiveStreamsPage(type, categoryId, offset, posterPageSize, mediaSortMode)
        if (next.isEmpty()) {
            return AppRootPosterWindowReadResult(streams = loaded, hasMore = false)
        }
        if (filterVisiblePosterStreams(type, next).isNotEmpty()) {
            return AppRootPosterWindowReadResult(streams = loaded, hasMore = true)
        }
        offset += next.size
        if (next.size < posterPageSize) {
            return AppRootPosterWindowReadResult(streams = loaded, hasMore = false)
        }
    }

    return AppRootPosterWindowReadResult(streams = loaded, hasMore = false)
}

/**
 * Returns null for types other than VOD and series.
 */
suspend fun appRootLoadPosterWindow(
    xtreamRepo: XtreamRepository,
    type: ContentType,
    categoryId: Int,
    requestedVisibleCount: Int,
    ensureCache: Boolean,
    mediaSortMode: MediaPosterSortMode = MediaPosterSortMode.ORIGIN,
    initialPosterPageSize: Int,
    posterPageSize: Int,
    filterVisiblePosterStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>
): AppRootPosterWindowLoadResult? {
    if (type != ContentType.VOD && type != ContentType.SERIES) return null
    // The pair's first value is reported as the error only when nothing could be shown.
    val loaded = if (ensureCache) xtreamRepo.loadStreams(type, categoryId) else null
    // Counted after the optional load, so streams it just cached count as cached items.
    val totalBefore = xtreamRepo.countCachedActiveStreams(type, categoryId)
    val reportedVisibleCount = requestedVisibleCount.coerceAtLeast(initialPosterPageSize)
    val page = appRootReadVisiblePosterWindow(
        xtreamRepo = xtreamRepo,
        type = type,
        categoryId = categoryId,
        requestedVisibleCount = reportedVisibleCount,
        mediaSortMode = mediaSortMode,
        initialPosterPageSize = initialPosterPageSize,
        posterPageSize = posterPageSize,
        filterVisiblePosterStreams = filterVisiblePosterStreams
    )
    // Only positive category ids are touched.
    if (categoryId > 0) {
        xtreamRepo.touchCategory(type, categoryId)
    }
    return AppRootPosterWindowLoadResult(
        streams = page.streams,
        hasMore = page.hasMore,
        visibleCount = if (page.hasMore) reportedVisibleCount else page.streams.size,
        loadedType = type,
        loadedCategoryId = categoryId,
        hasCachedItems = totalBefore > 0 || page.streams.isNotEmpty(),
        error = if (page.streams.isEmpty() && totalBefore == 0) loaded?.first else null
    )
}

/**
 * Returns null unless the selected category exists, matches the loaded type and category, and has
 * more; e.g. 40 visible plus a page of 20 asks for 60.
 */
fun appRootPosterWindowMoreRequest(
    type: ContentType,
    categories: List<XtreamCategory>,
    selectedCatIndex: Int,
    posterLoadedType: ContentType?,
    posterLoadedCategoryId: Int?,
    posterHasMore: Boolean,
    posterVisibleCount: Int,
    posterPageSize: Int
): AppRootPosterWindowMoreRequest? {
    val category = categories.getOrNull(selectedCatIndex) ?: return null
    if (type != posterLoadedType) return null
    if (category.id != posterLoadedCategoryId) return null
    if (!posterHasMore) return null
    return AppRootPosterWindowMoreRequest(
        categoryId = category.id,
        requestedVisibleCount = posterVisibleCount + posterPageSize
    )
}

/**
 * Runs fewer light refreshes when the category already has cached items.
 */
fun appRootPosterLightRefreshPerRun(hasCachedItems: Boolean): Int =
    if (hasCachedItems) 1 else 3
