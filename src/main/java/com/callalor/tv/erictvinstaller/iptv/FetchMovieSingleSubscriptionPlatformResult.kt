/*
 * Looks up a movie's single-subscription platform for a region. A result is served from an
 * in-memory cache while its entry is fresh; otherwise TMDB's watch/providers endpoint is queried
 * through the retry helper. Only results not marked as transient failures are cached, for 15
 * minutes.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plateforme en abonnement unique — avec cache et retries.
 */
internal suspend fun TmdbClient.fetchMovieSingleSubscriptionPlatformResult(
    apiKey: String,
    movieId: Int,
    country: String
): TmdbClient.SingleSubscriptionPlatformLookupResult = withContext(Dispatchers.IO) {
    // Invalid input returns a default result, and that result is never cached.
    if (apiKey.isBlank() || movieId <= 0) return@withContext TmdbClient.SingleSubscriptionPlatformLookupResult()
    // Upper-casing lets "fr" and "FR" share one cache key, for example movie|603|FR.
    val region = country.uppercase()
    val cacheKey = "movie|$movieId|$region"
    val now = System.currentTimeMillis()
    // An expired entry is not removed; it is bypassed and overwritten after the next successful
    // lookup.
    TmdbClient.movieSinglePlatformCache[cacheKey]?.let { cached ->
        if (cached.expiresAtMs > now) {
            return@withContext cached.result
        }
    }

    val url = "https://api.themoviedb.org/3/movie/$movieId/watch/providers?api_key=$apiKey"
    val lookup = fetchSingleSubscriptionPlatformWithRetry(url, region)
    // Transient failures are not stored, so the next call tries the network again instead of
    // reusing the failure.
    if (!lookup.transientFailure) {
        // Entrée valable 15 minutes
        TmdbClient.movieSinglePlatformCache[cacheKey] = TmdbClient.CachedSinglePlatformLookup(
            expiresAtMs = now + 900_000L,
            result = lookup
        )
    }
    lookup
}
