/*
 * Loads the persisted movie and series availability caches from SharedPreferences and keeps only
 * entries whose catalog revision matches the current one. It adds those entries to the in-memory
 * maps without replacing existing keys, then signals each cache's version callback. Movies are
 * handled first, then series.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun syncStartupChooserAvailabilityCaches(
    prefs: SharedPreferences,
    tmdbMovieCacheKey: String,
    tmdbAvailFingerprint: String,
    onMovieAvailCacheVersionIncrement: () -> Unit,
    tmdbSeriesCacheKey: String,
    onSeriesAvailCacheVersionIncrement: () -> Unit,
    vodCatalogRevision: Long,
    movieAvailCache: MutableMap<Int, TmdbCachedEntry>,
    seriesCatalogRevision: Long,
    seriesAvailCache: MutableMap<Int, TmdbCachedEntry>,
) {
    // Seules les entrées lues pour la révision de catalogue courante sont reprises.
    val fetchedMovies = readTmdbAvailCache(
        prefs,
        tmdbMovieCacheKey,
        tmdbAvailFingerprint,
    ).filterValues { entry ->
        StartupAvailabilityIdentityPolicy.cacheMatchesRevision(
            entry.catalogRevision,
            vodCatalogRevision,
        )
    }
    // Fusion non destructive : les clés déjà présentes gardent leur entrée.
    for ((k, v) in fetchedMovies) {
        // An entry already in memory wins over the persisted one for the same id.
        if (!movieAvailCache.containsKey(k)) movieAvailCache[k] = v
    }
    // The version is bumped even when no entry was added.
    onMovieAvailCacheVersionIncrement()
    // Series go through the same revision filter, using the series revision.
    val fetchedSeries = readTmdbAvailCache(
        prefs,
        tmdbSeriesCacheKey,
        tmdbAvailFingerprint,
    ).filterValues { entry ->
        StartupAvailabilityIdentityPolicy.cacheMatchesRevision(
            entry.catalogRevision,
            seriesCatalogRevision,
        )
    }
    for ((k, v) in fetchedSeries) {
        // Series use the same keep-existing rule as movies.
        if (!seriesAvailCache.containsKey(k)) seriesAvailCache[k] = v
    }
    onSeriesAvailCacheVersionIncrement()
}
