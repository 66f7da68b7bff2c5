package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase

/**
 * TMDB extras of a catalogue movie or series, for the detail pages: the work is chosen by
 * [selectTmdbWorkIdentity] among the provider's TMDB id, its IMDb id, the platform analysis and
 * a title search (year-checked).
 */
internal suspend fun resolveSharedMovieTmdbExtras(
    context: Context,
    vodId: Int,
    initialTmdbId: Int?,
    initialImdbId: String?,
    searchTitle: String?,
    fallbackTitle: String?,
    searchYear: String?,
): SharedTmdbExtrasResolution =
    resolveSharedTmdbExtras(context, ContentType.VOD, vodId, initialTmdbId, initialImdbId, searchTitle, fallbackTitle, searchYear)

internal suspend fun resolveSharedTvTmdbExtras(
    context: Context,
    seriesId: Int,
    initialTmdbId: Int?,
    initialImdbId: String?,
    primaryTitle: String?,
    fallbackTitle: String?,
    searchYear: String?,
): SharedTmdbExtrasResolution =
    resolveSharedTmdbExtras(context, ContentType.SERIES, seriesId, initialTmdbId, initialImdbId, primaryTitle, fallbackTitle, searchYear)

/** The provider's TMDB id of a stream in the active playlist's catalogue; null when unknown. */
internal suspend fun readProviderListTmdbId(context: Context, type: ContentType, streamId: Int): Int? = runCatching {
    catalogDao(context).getProviderTmdbIdOfStream(type.name, streamId)
}.getOrNull()?.takeIf { it > 0 }

private fun catalogDao(context: Context) = AppDatabase.get(
    context,
    context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("xtream_active_profile_id", null),
).iptvDao()

private suspend fun resolveSharedTmdbExtras(
    context: Context,
    type: ContentType,
    streamId: Int,
    initialTmdbId: Int?,
    initialImdbId: String?,
    primaryTitle: String?,
    fallbackTitle: String?,
    searchYear: String?,
): SharedTmdbExtrasResolution {
    val apiKey = "YOUR_TMDB_API_KEY"
    val mediaType = if (type == ContentType.VOD) "movie" else "tv"
    val imdbTmdbId = initialImdbId?.let { findByImdbIdLookup(it, apiKey, mediaType) }
    val platformTmdbId = runCatching { catalogDao(context).getPlatformAnalysis(type.name, streamId)?.tmdbId }.getOrNull()
    val titles = listOfNotNull(primaryTitle, fallbackTitle).filter { it.isNotBlank() }
    val titleOutcome = resolveTitleOutcome(apiKey, mediaType, titles, searchYear)
    val ids = listOfNotNull(initialTmdbId, imdbTmdbId, platformTmdbId, titleOutcome.hit?.id).filter { it > 0 }.distinct()
    val extrasById = ids.associateWith {
        if (mediaType == "movie") TmdbClient.fetchMovieExtras(apiKey, it) else TmdbClient.fetchTvExtras(apiKey, it)
    }
    return selectTmdbWorkIdentity(
        expectedMediaType = mediaType,
        primaryTitle = primaryTitle,
        fallbackTitle = fallbackTitle,
        explicitYear = searchYear,
        directTmdbId = initialTmdbId,
        imdbTmdbId = imdbTmdbId,
        cachedArtworkTmdbId = null,
        platformTmdbId = platformTmdbId,
        titleOutcome = titleOutcome,
        extrasById = extrasById,
    )
}

/**
 * TMDB search by each title (brackets dropped), year-bound when known: one hit named like the
 * title is HIGH confidence, several are ambiguous, a hit under another name is LOW.
 */
private suspend fun resolveTitleOutcome(apiKey: String, mediaType: String, titles: List<String>, year: String?): TmdbResolveOutcome {
    val searchYear = TitleNormalizer.parseYear(year)?.toString()
    for (title in titles) {
        val query = title.replace(Regex("\\([^)]*\\)|\\[[^\\]]*\\]"), " ").trim()
        if (query.isBlank()) continue
        val hits = if (mediaType == "movie") TmdbClient.searchMovieHits(apiKey, query, 5, searchYear)
        else TmdbClient.searchTvHits(apiKey, query, 5, searchYear)
        val named = hits.filter { tmdbWorkTitlesMatch(titles, it.title) || tmdbWorkTitlesMatch(titles, it.originalTitle) }
        when {
            named.size == 1 -> return TmdbResolveOutcome(named.single(), TmdbResolveConfidence.HIGH)
            named.size > 1 -> return TmdbResolveOutcome(named.first(), TmdbResolveConfidence.MEDIUM, ambiguous = true)
            hits.isNotEmpty() -> return TmdbResolveOutcome(hits.first(), TmdbResolveConfidence.LOW)
        }
    }
    return TmdbResolveOutcome()
}
