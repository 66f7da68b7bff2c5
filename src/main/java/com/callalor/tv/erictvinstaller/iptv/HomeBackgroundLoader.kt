/*
 * Picks up to six home-screen background image URLs in two passes and publishes each changed list
 * to localBackgroundUrls and onBackgroundChanged. The first pass uses poster URLs already in the
 * Continue VOD and Continue Series sections, so something shows at once. The second pass waits out
 * any remaining cold-start delay, then resolves TMDB backdrops for each continue item and tops
 * each type up to three with trending TMDB results. When a pass yields nothing, posters from other
 * sections are used instead.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Fond du Home : d'abord les affiches Xtream des lignes Continuer VOD / Séries,
 * puis, après le délai de démarrage à froid calculé depuis [appLaunchElapsedRealtimeMs],
 * jusqu'à 3 fonds TMDB par type, complétés par les tendances TMDB.
 */
internal suspend fun loadHomeBackgrounds(
    onBackgroundChanged: (String?, List<String>) -> Unit,
    appLaunchElapsedRealtimeMs: Long,
    scope: CoroutineScope,
    sections: MutableState<List<HomeSection>>,
    localBackgroundUrls: MutableState<List<String>>,
    catalogDao: IptvDao
) {
    val apiKey = "YOUR_TMDB_API_KEY".trim()

    // Duplicates are removed and the list is capped at six; an empty result switches to other
    // sections rather than publishing an empty list.
    val localUrls = homeBgInterleave(
        urlsFromSection(sections, "continue_vod", limit = 3),
        urlsFromSection(sections, "continue_series", limit = 3)
    )
        .distinct()
        .take(6)
        .ifEmpty { fallbackBackgrounds(sections) }
    // Comparing with the current state avoids a redundant callback when nothing changed.
    if (localUrls != localBackgroundUrls.value) {
        localBackgroundUrls.value = localUrls
        onBackgroundChanged(null, localUrls)
    }

    val coldStartDelayMs = remainingColdStartDelayMs(
        appLaunchElapsedRealtimeMs = appLaunchElapsedRealtimeMs,
        delayMs = 4_000
    )
    // Only a positive remainder suspends; otherwise TMDB work starts without waiting.
    if (coldStartDelayMs > 0L) {
        delay(coldStartDelayMs)
    }

    val vodFromContinueVod = resolveTmdbBackgroundsFromSection(
        apiKey = apiKey,
        scope = scope,
        sections = sections,
        dao = catalogDao,
        sectionKey = "continue_vod",
        type = ContentType.VOD,
        limit = 3
    )
    val seriesFromContinueSeries = resolveTmdbBackgroundsFromSection(
        apiKey = apiKey,
        scope = scope,
        sections = sections,
        dao = catalogDao,
        sectionKey = "continue_series",
        type = ContentType.SERIES,
        limit = 3
    )

    // Trending movies are fetched only when the continue row gave fewer than three URLs. A failed
    // request yields an empty list instead of aborting the load, and each trending item prefers
    // its backdrop over its poster.
    val movieApi = if (apiKey.isBlank() || vodFromContinueVod.size >= 3) {
        emptyList()
    } else {
        runCatching {
            TmdbClient.fetchTrendingMovies(apiKey, max = 3)
                .mapNotNull { it.backdropUrl ?: it.posterUrl }
                .filter { homeBgIsValidImageUrl(it) }
        }.getOrDefault(emptyList())
    }
    val seriesApi = if (apiKey.isBlank() || seriesFromContinueSeries.size >= 3) {
        emptyList()
    } else {
        runCatching {
            TmdbClient.fetchTrendingSeries(apiKey, max = 3)
                .mapNotNull { it.backdropUrl ?: it.posterUrl }
                .filter { homeBgIsValidImageUrl(it) }
        }.getOrDefault(emptyList())
    }

    // Keeps at most three primary URLs, then appends secondary ones not already present until
    // there are three. For example, primary [p] with trending [a, b, c] gives [p, a, b].
    fun List<String>.fillTo3(secondary: List<String>): List<String> {
        val out = take(3).toMutableList()
        if (out.size < 3) {
            out.addAll(secondary.filter { it !in out }.take(3 - out.size))
        }
        return out
    }

    val movieUrls = vodFromContinueVod.fillTo3(movieApi)
    val seriesUrls = seriesFromContinueSeries.fillTo3(seriesApi)
    // sections.value is read again here, so the fallback reflects any section updates made during
    // the delay and the TMDB calls.
    val urls = homeBgInterleave(movieUrls, seriesUrls)
        .distinct()
        .take(6)
        .ifEmpty { fallbackBackgrounds(sections) }
    if (urls != localBackgroundUrls.value) {
        localBackgroundUrls.value = urls
        onBackgroundChanged(null, urls)
    }
}

/**
 * Builds the fallback in a fixed priority order: TMDB movies, TMDB series, recent live, latest
 * VOD, then latest series. The total is deduplicated and capped at six, so later sections
 * contribute only when earlier ones fall short.
 */
private fun fallbackBackgrounds(
    sections: MutableState<List<HomeSection>>
): List<String> {
    return (
        urlsFromSection(sections, "tmdb_movies", limit = 3) +
            urlsFromSection(sections, "tmdb_series", limit = 3) +
            urlsFromSection(sections, "recent_live", limit = 3) +
            urlsFromSection(sections, "latest_vod", limit = 2) +
            urlsFromSection(sections, "latest_series", limit = 2)
        )
        .distinct()
        .take(6)
}

private fun urlsFromSection(
    sections: MutableState<List<HomeSection>>,
    key: String,
    limit: Int = 3
): List<String> {
    // A missing section gives an empty list. Items without a valid poster are skipped before the
    // limit applies, so the limit counts usable URLs.
    return sections.value
        .firstOrNull { it.key == key }
        ?.items
        .orEmpty()
        .mapNotNull { item -> item.posterUrl?.takeIf { homeBgIsValidImageUrl(it) } }
        .distinct()
        .take(limit)
}

/**
 * TMDB par ligne Continuer, une entrée après l'autre :
 * 1) tmdbId sur [StreamEntity], sinon tmdbId de l'analyse plateforme,
 * 2) sans tmdbId, résolution catalogue par nom / résumé / année,
 * 3) repli : affiche Xtream.
 */
private suspend fun resolveTmdbBackgroundsFromSection(
    apiKey: String,
    scope: CoroutineScope,
    sections: MutableState<List<HomeSection>>,
    dao: IptvDao,
    sectionKey: String,
    type: ContentType,
    limit: Int = 3
): List<String> {
    // A blank key, or any type other than VOD or series, returns no URLs and leaves the caller's
    // fill and fallback steps to supply them.
    if (apiKey.isBlank()) return emptyList()
    val kind = when (type) {
        ContentType.VOD -> "movie"
        ContentType.SERIES -> "tv"
        else -> return emptyList()
    }
    // Only the first limit items are examined, so the section can yield fewer than limit URLs.
    val items = sections.value
        .firstOrNull { it.key == sectionKey }
        ?.items
        .orEmpty()
        .take(limit)
    if (items.isEmpty()) return emptyList()

    val found = LinkedHashSet<String>()
    for (item in items) {
        if (found.size >= limit) break
        // A failing query is treated as an absent stream or analysis, and a tmdbId of zero or less
        // counts as missing.
        val st = runCatching { dao.getStreamById(type.name, item.id) }.getOrNull()
        val tmdbId = st?.tmdbId?.takeIf { it > 0 }
            ?: runCatching { dao.getPlatformAnalysis(type.name, item.id) }.getOrNull()?.tmdbId?.takeIf { it > 0 }
        val tmdbBackdrop = if (tmdbId != null) {
            runCatching {
                when (type) {
                    ContentType.VOD -> TmdbClient.fetchMovieExtras(apiKey, tmdbId).backdropUrl
                    ContentType.SERIES -> TmdbClient.fetchTvExtras(apiKey, tmdbId).backdropUrl
                    else -> null
                }
            }.getOrNull()
        } else {
            // Without an id, the catalogue search uses the stored stream name when one exists,
            // otherwise the row title.
            runCatching {
                resolveCatalogTmdbHit(
                    apiKey = apiKey,
                    kind = kind,
                    rawName = st?.name ?: item.title,
                    xtreamPlot = st?.plot,
                    xtreamYear = st?.year
                )?.backdropUrl
            }.getOrNull()
        }
        // A missing or invalid backdrop falls back to the item's own poster. The LinkedHashSet
        // keeps first-seen order and drops duplicate URLs.
        val url = tmdbBackdrop?.takeIf { homeBgIsValidImageUrl(it) }
            ?: item.posterUrl?.takeIf { homeBgIsValidImageUrl(it) }
        if (url != null) {
            found.add(url)
        }
    }
    return found.toList()
}
