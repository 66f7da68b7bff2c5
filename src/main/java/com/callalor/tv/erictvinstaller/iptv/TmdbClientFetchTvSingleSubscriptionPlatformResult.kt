/*
 * Finds the single subscription platform for a TV show in a country. It checks a shared cache
 * first, then the show's watch providers. If neither of those gives an answer, it falls back to
 * the show's network. Results stay cached for fifteen minutes, but transient failures are returned
 * without being cached, so a later call retries.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.TmdbClient.CachedSinglePlatformLookup
import com.callalor.tv.erictvinstaller.iptv.TmdbClient.SingleSubscriptionPlatformLookupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTvSingleSubscriptionPlatformResult(
    apiKey: String,
    tvId: Int,
    country: String
): SingleSubscriptionPlatformLookupResult = withContext(Dispatchers.IO) {
    if (apiKey.isBlank() || tvId <= 0) return@withContext SingleSubscriptionPlatformLookupResult()
    val cc = country.uppercase()
    // The country is uppercased first, so "fr" and "FR" share one key, e.g. tv|1399|FR.
    val cacheKey = "tv|$tvId|$cc"
    val now = System.currentTimeMillis()
    TmdbClient.tvSinglePlatformCache[cacheKey]?.let { cached ->
        if (cached.expiresAtMs > now) return@withContext cached.result
    }
    val providersUrl = "https://api.themoviedb.org/3/tv/$tvId/watch/providers?api_key=$apiKey"
    var result = TmdbClient.fetchSingleSubscriptionPlatformWithRetry(providersUrl, cc)
    // No provider found and no definite reason: fall back to the show's network
    if (result.platform == null && !result.transientFailure && !result.disqualifiedByTransactional) {
        val detailUrl = "https://api.themoviedb.org/3/tv/$tvId?api_key=$apiKey&language=en-US"
        result = TmdbClient.fetchTvNetworkPlatformWithRetry(detailUrl)
    }
    // A transient failure from either lookup is not stored, while a definite "no platform" result
    // is cached like a hit.
    if (!result.transientFailure) {
        TmdbClient.tvSinglePlatformCache[cacheKey] = CachedSinglePlatformLookup(
            expiresAtMs = now + 900_000L,
            result = result
        )
    }
    result
}
