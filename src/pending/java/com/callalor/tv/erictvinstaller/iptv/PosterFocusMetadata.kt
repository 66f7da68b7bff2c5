/*
 * Builds the poster entry shown when a movie or series gains focus, by merging the cached entry
 * with TMDB extras and, when needed, Xtream details. Each loader resolves a TMDB id and fetches
 * extras on the IO dispatcher, then decides whether Xtream must be asked. It fills each field from
 * the first usable source in a fixed order. The result then passes through the artwork backdrop
 * merge and the platform provider filter before it is stored in VodInfoCache and returned. The
 * series loader also refreshes SeriesCountsCache and reads the counts back from it.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Focus poster metadata loading for movies and series.
 *
 * Each `load*FocusPosterMetadata` enriches a [PosterEntry]: it resolves the TMDB id
 * (provider TMDB id of the catalog row, then the artwork cache TMDB id), fetches TMDB
 * extras (people/text/badges/providers) with an Xtream fallback for empty texts, overlays
 * them onto the cached entry, updates [VodInfoCache] with the merged result and writes
 * the people back to the local catalog according to [FocusPeopleWritePolicy].
 */

/** Enriches a movie [PosterEntry] for the focus overlay. */
suspend fun loadVodFocusPosterMetadata(
    contentId: Int,
    api: XtreamApi,
    catalogDao: IptvDao,
    vodInfoCache: VodInfoCache,
    mergedCachedEntry: PosterEntry,
    cachedInfo: VodInfoCache.CachedInfo?,
    artwork: CatalogArtworkCache.CachedArtwork?,
    selectedPlatformKey: String?,
): PosterEntry {
    // The catalog lookup sits inside runCatching, so a DAO failure falls back to the artwork id
    // just as a missing id does. With neither id, extras stay null and TMDB is not called.
    val (tmdbId, extras) = withContext(Dispatchers.IO) {
        val providerTmdbId = runCatching { catalogDao.getProviderTmdbIdOfStream("VOD", contentId) }
            .getOrNull()
            ?.takeIf { it > 0 }
        // Ids of zero or below count as absent, so provider id 0 with artwork id 550 resolves to
        // 550.
        val tmdbId = providerTmdbId ?: artwork?.tmdbId?.takeIf { it > 0 }
        tmdbId to tmdbId?.let { TmdbClient.fetchMovieExtras("YOUR_TMDB_API_KEY", it) }
    }
    val tmdbOverview = extras?.overview
    val tmdbOverviewEn = extras?.overviewEn
    // Xtream is asked only when all three overview sources are blank. A cached entry that has a
    // plot but no poster therefore never gets an Xtream poster, year or rating here.
    val xtreamFallback = if (
        mergedCachedEntry.overview.isNullOrBlank() &&
        tmdbOverview.isNullOrBlank() &&
        tmdbOverviewEn.isNullOrBlank()
    ) {
        withContext(Dispatchers.IO) {
            // Only the second element of the pair returned by the request cache, the details, is
            // used.
            XtreamDetailsRequestCache.getOrFetchVod(
                contentId,
                api,
                "vod_focus_xtream_fallback",
            ).second
        }
    } else {
        null
    }

    // These unfiltered lists are what VodInfoCache stores below, while the returned entry carries
    // the platform-filtered copies.
    val providers = buildFocusProviderList(extras, cachedInfo)
    val providerLogos = buildFocusProviderLogos(extras, cachedInfo)
    // Poster, year, rating and genre keep the cached entry's value first. Cast, director and
    // duration prefer cachedInfo, then TMDB, then Xtream. Certification and release date prefer
    // TMDB over the cached values. Only the overview skips blank strings at each step; the other
    // fields accept any non-null value.
    val mergedEntry = mergedCachedEntry.copy(
        posterUrl = mergedCachedEntry.posterUrl ?: xtreamFallback?.poster,
        year = mergedCachedEntry.year ?: xtreamFallback?.year,
        overview = mergedCachedEntry.overview
            ?.takeIf { it.isNotBlank() }
            ?: tmdbOverview?.takeIf { it.isNotBlank() }
            ?: tmdbOverviewEn?.takeIf { it.isNotBlank() }
            ?: xtreamFallback?.plot?.takeIf { it.isNotBlank() },
        rating = mergedCachedEntry.rating ?: xtreamFallback?.rating,
        genre = mergedCachedEntry.genre ?: extras?.genres?.joinToString(", ") ?: xtreamFallback?.genres,
        providers = providers,
        providerLogos = providerLogos,
        certification = extras?.certification ?: cachedInfo?.certification,
        cast = cachedInfo?.cast
            ?: extras?.cast?.joinToString(", ")
            ?: xtreamFallback?.cast,
        director = cachedInfo?.director
            ?: extras?.director
            ?: xtreamFallback?.director,
        duration = cachedInfo?.duration ?: (extras?.runtime ?: xtreamFallback?.duration),
        releaseDate = extras?.releaseDate ?: mergedCachedEntry.releaseDate,
        origin = mergedCachedEntry.origin,
    )
        .mergeFocusPosterCaches(artwork)
        .filterFocusPosterProvidersForPlatform(selectedPlatformKey)
    // The cache gets the entry as it looks after the backdrop merge and the platform filter,
    // stamped with the resolved TMDB id.
    vodInfoCache.put(
        contentId,
        focusCachedInfo(mergedEntry, providers, providerLogos, ContentType.VOD, tmdbId),
    )
    // Persist the people fields; the write rule decides which catalog rows may be overwritten.
    if (!mergedEntry.cast.isNullOrBlank() || !mergedEntry.director.isNullOrBlank()) {
        // An empty TMDB cast list counts as no cast, while a TMDB director counts as present
        // whenever it is non-null.
        val writeRule = focusPeopleWriteRule(
            cachedInfo = cachedInfo,
            extrasHaveCast = !extras?.cast.isNullOrEmpty(),
            extrasHaveDirector = extras?.director != null,
            workTmdbId = tmdbId,
        )
        withContext(Dispatchers.IO) {
            catalogDao.updateStreamMetadata(
                "VOD",
                contentId,
                mergedEntry.cast,
                mergedEntry.director,
                writeRule.always,
                writeRule.onlyIfRowTmdbId,
            )
        }
    }
    return mergedEntry
}

/** Enriches a series [PosterEntry] for the focus overlay, refreshing the season/episode counts. */
suspend fun loadSeriesFocusPosterMetadata(
    contentId: Int,
    api: XtreamApi,
    catalogDao: IptvDao,
    vodInfoCache: VodInfoCache,
    mergedCachedEntry: PosterEntry,
    cachedInfo: VodInfoCache.CachedInfo?,
    artwork: CatalogArtworkCache.CachedArtwork?,
    selectedPlatformKey: String?,
): PosterEntry {
    // Same id resolution as the movie path, but against SERIES rows and the TMDB TV extras.
    val (tmdbId, extras) = withContext(Dispatchers.IO) {
        val providerTmdbId = runCatching { catalogDao.getProviderTmdbIdOfStream("SERIES", contentId) }
            .getOrNull()
            ?.takeIf { it > 0 }
        val tmdbId = providerTmdbId ?: artwork?.tmdbId?.takeIf { it > 0 }
        tmdbId to tmdbId?.let { TmdbClient.fetchTvExtras("YOUR_TMDB_API_KEY", it) }
    }
    val tmdbOverview = extras?.overview
    val tmdbOverviewEn = extras?.overviewEn
    val needsXtreamFallback = mergedCachedEntry.overview.isNullOrBlank() &&
        tmdbOverview.isNullOrBlank() &&
        tmdbOverviewEn.isNullOrBlank()
    // The counts are stale when missing or older than the server's last modification.
    val cachedCounts = runCatching { SeriesCountsCache.getForActive(contentId) }.getOrNull()
    // A missing server timestamp becomes 0, so it never marks existing counts as stale. For
    // example, a modification at 2000 against counts checked at 1500 is stale, while 1500 against
    // 1500 is not.
    val entryHeat = mergedCachedEntry.serverModifiedAtMs ?: 0L
    val heatChanged = cachedCounts == null || entryHeat > cachedCounts.checkedAtMs
    // Unlike the movie path, Xtream is also asked when the counts are stale, even if an overview
    // is already available.
    val xtreamFallbackInfo = if (needsXtreamFallback || heatChanged) {
        withContext(Dispatchers.IO) {
            XtreamDetailsRequestCache.getOrFetchSeries(
                contentId,
                api,
                "series_focus_xtream_fallback",
            ).second
        }
    } else {
        null
    }
    val xtreamInfo = xtreamFallbackInfo?.info
    if (heatChanged && xtreamFallbackInfo != null) {
        // Seasons counted from non-empty episode lists win; if there are none, the seasons
        // declaring a positive episode count are used. For example, episodes {1: ten items, 2:
        // empty} give 1 season and 10 episodes, even if the season list declares 2.
        val seasonsFromEpisodes = xtreamFallbackInfo.episodesBySeason.values.count { it.isNotEmpty() }
        val seasonsFromList = xtreamFallbackInfo.info.seasons.count { (it.episodeCount ?: 0) > 0 }
        val seasonsCount = if (seasonsFromEpisodes > 0) seasonsFromEpisodes else seasonsFromList
        val episodesCount =
            xtreamFallbackInfo.episodesBySeason.values.sumOf { it.size }.takeIf { it > 0 }
                ?: xtreamFallbackInfo.info.seasons.sumOf { it.episodeCount ?: 0 }
        // Counts are stored only when both are positive, so an empty response leaves the earlier
        // counts in place. A storage failure is swallowed by runCatching.
        if (seasonsCount > 0 && episodesCount > 0) {
            withContext(Dispatchers.IO) {
                runCatching { SeriesCountsCache.putForActive(contentId, seasonsCount, episodesCount) }
            }
        }
    }
    val providers = buildFocusProviderList(extras, cachedInfo)
    val providerLogos = buildFocusProviderLogos(extras, cachedInfo)
    // Season and episode counts are read back from SeriesCountsCache, so counts stored just above
    // take effect here; a read failure or a missing entry falls back to the entry's own counts.
    // Unlike the movie merge, a blank cached duration is skipped in favour of the TMDB runtime.
    val mergedEntry = mergedCachedEntry.copy(
        posterUrl = mergedCachedEntry.posterUrl ?: xtreamInfo?.cover,
        overview = mergedCachedEntry.overview
            ?.takeIf { it.isNotBlank() }
            ?: tmdbOverview?.takeIf { it.isNotBlank() }
            ?: tmdbOverviewEn?.takeIf { it.isNotBlank() }
            ?: xtreamInfo?.plot?.takeIf { it.isNotBlank() },
        year = mergedCachedEntry.year ?: xtreamInfo?.year,
        rating = mergedCachedEntry.rating ?: xtreamInfo?.rating,
        genre = mergedCachedEntry.genre ?: extras?.genres?.joinToString(", ") ?: xtreamInfo?.genres,
        providers = providers,
        providerLogos = providerLogos,
        certification = extras?.certification ?: cachedInfo?.certification,
        releaseDate = extras?.releaseDate ?: mergedCachedEntry.releaseDate,
        origin = mergedCachedEntry.origin,
        duration = cachedInfo?.duration?.takeIf { it.isNotBlank() }
            ?: extras?.runtime
            ?: xtreamInfo?.duration,
        cast = cachedInfo?.cast
            ?: extras?.cast?.joinToString(", ")
            ?: xtreamInfo?.cast,
        director = cachedInfo?.director
            ?: extras?.director
            ?: xtreamInfo?.director,
        seasonCount = runCatching { SeriesCountsCache.getForActive(contentId)?.seasons }.getOrNull()
            ?: mergedCachedEntry.seasonCount,
        episodeCount = runCatching { SeriesCountsCache.getForActive(contentId)?.episodes }.getOrNull()
            ?: mergedCachedEntry.episodeCount,
    )
        .mergeFocusPosterCaches(artwork)
        .filterFocusPosterProvidersForPlatform(selectedPlatformKey)
    // Stored with the SERIES content type. The season and episode counts are not part of
    // CachedInfo, so only SeriesCountsCache keeps them.
    vodInfoCache.put(
        contentId,
        focusCachedInfo(mergedEntry, providers, providerLogos, ContentType.SERIES, tmdbId),
    )
    // Same people write as the movie path.
    if (!mergedEntry.cast.isNullOrBlank() || !mergedEntry.director.isNullOrBlank()) {
        val writeRule = focusPeopleWriteRule(
            cachedInfo = cachedInfo,
            extrasHaveCast = !extras?.cast.isNullOrEmpty(),
            extrasHaveDirector = extras?.director != null,
            workTmdbId = tmdbId,
        )
        withContext(Dispatchers.IO) {
            catalogDao.updateStreamMetadata(
                "SERIES",
                contentId,
                mergedEntry.cast,
                mergedEntry.director,
                writeRule.always,
                writeRule.onlyIfRowTmdbId,
            )
        }
    }
    return mergedEntry
}

// TMDB providers first, then the cached ones; trimmed, non-blank, case-insensitively distinct.
private fun buildFocusProviderList(
    extras: TmdbClient.TmdbExtras?,
    cachedInfo: VodInfoCache.CachedInfo?,
): List<String> = buildList {
    // TMDB names come first, so on a case-insensitive clash distinctBy keeps the TMDB spelling.
    // For example, "Alpha" from TMDB and " alpha " from the cache collapse to "Alpha".
    addAll(extras?.providers ?: emptyList())
    addAll(cachedInfo?.providers ?: emptyList())
}
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .distinctBy { it.lowercase(Locale.ROOT) }

// Cached logos first; TMDB logos override them for the same provider name.
private fun buildFocusProviderLogos(
    extras: TmdbClient.TmdbExtras?,
    cachedInfo: VodInfoCache.CachedInfo?,
): Map<String, String> = buildMap {
    // Keys are kept exactly as given, so names that differ only in case or spacing stay separate
    // here, even though the provider list merges them.
    cachedInfo?.providerLogos?.forEach { (name, url) ->
        if (name.isNotBlank() && url.isNotBlank()) put(name, url)
    }
    extras?.providerLogos?.forEach { (name, url) ->
        if (name.isNotBlank() && url.isNotBlank()) put(name, url)
    }
}

/**
 * Only the backdrop comes from the artwork cache, and a non-null cached backdrop replaces the
 * entry's own.
 */
private fun PosterEntry.mergeFocusPosterCaches(
    cachedArtwork: CatalogArtworkCache.CachedArtwork?,
): PosterEntry =
    copy(backdropUrl = cachedArtwork?.backdropUrl ?: backdropUrl)

private fun PosterEntry.filterFocusPosterProvidersForPlatform(platformKey: String?): PosterEntry {
    // A null or blank key returns the entry unchanged. Otherwise the trimmed key is passed to
    // TmdbClient, whose filtered pair replaces both the providers and the logos.
    val key = platformKey?.trim().orEmpty()
    if (key.isBlank()) return this
    val filtered = TmdbClient.filterProvidersForPlatform(key, providers, providerLogos)
    return copy(providers = filtered.first, providerLogos = filtered.second)
}

// Extracts the nullable facts from the cache/extras, then delegates to the policy.
private fun focusPeopleWriteRule(
    cachedInfo: VodInfoCache.CachedInfo?,
    extrasHaveCast: Boolean,
    extrasHaveDirector: Boolean,
    workTmdbId: Int?,
): FocusPeopleWritePolicy.Rule {
    // Presence here means non-null, so a blank cached cast still counts as cached and keeps the
    // TMDB cast from counting.
    val hasCachedCast = cachedInfo?.cast != null
    val hasCachedDirector = cachedInfo?.director != null
    // The third argument is true when TMDB supplied a people field the cache lacked, for example a
    // TMDB director with no cached director. The policy turns these facts into the ids that gate
    // the catalog write.
    return FocusPeopleWritePolicy.rule(
        FocusPeopleWritePolicy.tmdbSourceIds(
            hasCachedCast || hasCachedDirector,
            cachedInfo?.tmdbId,
            (!hasCachedCast && extrasHaveCast) || (!hasCachedDirector && extrasHaveDirector),
            workTmdbId,
        ),
    )
}

/**
 * fetchedAt records when this object is built, and a TMDB id of zero or below is stored as null.
 */
private fun focusCachedInfo(
    merged: PosterEntry,
    rawProvidersList: List<String>,
    rawProviderLogos: Map<String, String>,
    contentType: ContentType,
    workTmdbId: Int?,
): VodInfoCache.CachedInfo = VodInfoCache.CachedInfo(
    overview = merged.overview,
    year = merged.year,
    cast = merged.cast,
    director = merged.director,
    duration = merged.duration,
    releaseDate = merged.releaseDate,
    genres = merged.genre,
    rating = merged.rating,
    backdropUrl = merged.backdropUrl,
    providers = rawProvidersList,
    providerLogos = rawProviderLogos,
    certification = merged.certification,
    originCountry = merged.origin,
    fetchedAt = System.currentTimeMillis(),
    contentType = contentType.name,
    tmdbId = workTmdbId?.takeIf { it > 0 },
)
