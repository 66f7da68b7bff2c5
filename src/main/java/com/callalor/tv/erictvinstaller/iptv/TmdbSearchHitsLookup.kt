/*
 * Runs a TMDB movie or TV search with an optional year and language. Parsed hits are cached in
 * TmdbClient.searchHitsCache for 30 minutes. A cache entry that has not expired is returned
 * without a network call; otherwise the search endpoint is called synchronously and its results
 * array is parsed.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun searchHitsLookup(
    apiKey: String,
    query: String,
    year: String?,
    language: String?,
    path: String,
    mediaType: String,
    max: Int
): List<TmdbClient.TmdbSearchHit> {
    if (apiKey.isBlank() || query.isBlank()) return emptyList()

    val normalizedQuery = query.trim().lowercase()
    // A year that is not exactly four digits, e.g. "19", is dropped and never sent.
    val normalizedYear = year?.trim()?.takeIf { TMDB_FOUR_DIGIT_YEAR_REGEX.matches(it) }
    val normalizedLanguage = TmdbClient.normalizeSearchLanguage(language)
    val languageScope = normalizedLanguage ?: "__default__"
    // The query is trimmed and lowercased only for the key, so "Dune " and "dune" share an entry
    // while the raw query is still sent.
    val cacheKey = "$path|$languageScope|$mediaType|$max|$normalizedQuery|${normalizedYear ?: ""}"
    val now = System.currentTimeMillis()
    TmdbClient.searchHitsCache[cacheKey]?.let { cached ->
        if (cached.expiresAtMs > now) {
            return cached.results
        }
    }

    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    val yearParam = when {
        normalizedYear == null -> ""
        path == "movie" -> "&primary_release_year=$normalizedYear"
        path == "tv" -> "&first_air_date_year=$normalizedYear"
        else -> ""
    }
    val languageParam = normalizedLanguage?.let { "&language=$it" }.orEmpty()
    val url = "https://api.themoviedb.org/3/search/$path?api_key=$apiKey$languageParam&query=$encodedQuery&page=1&include_adult=false$yearParam"
    val req = Request.Builder()
        .url(url)
        .get()
        .build()
    val json = runCatching {
        TmdbClient.client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return@use null
            response.body?.string().orEmpty()
        }
    }.getOrNull().orEmpty()

    // HTTP errors, exceptions and empty bodies all end here in an empty list, which is not cached.
    if (json.isBlank()) return emptyList()
    return runCatching {
        val parsed = JSONObject(json)
        val hits = TmdbClient.parseSearchHits(parsed.optJSONArray("results"), mediaType, max)
        // Cached results stay valid for 30 minutes
        TmdbClient.searchHitsCache[cacheKey] = TmdbClient.CachedSearchHits(
            expiresAtMs = now + 1800000L,
            results = hits
        )
        hits
    }.getOrDefault(emptyList())
}
