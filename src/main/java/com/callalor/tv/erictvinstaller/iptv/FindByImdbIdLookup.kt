/*
 * Turns an IMDb id into a TMDB movie or TV id via TMDB's find endpoint, caching each lookup under
 * its media type and id.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONObject

suspend fun findByImdbIdLookup(
    imdbId: String,
    apiKey: String,
    mediaType: String,
): Int? {
    val id = imdbId.trim()
    if (!id.lowercase().startsWith("tt")) return null
    if (apiKey.isBlank()) return null

    // Both parts are lowercased, so "Movie" with "TT123" and "movie" with "tt123" share one cache
    // entry.
    val cacheKey = "${mediaType.lowercase()}|${id.lowercase()}"
    // A cached null cannot be told apart from a missing entry, so earlier failures are fetched
    // again.
    TmdbClient.imdbResolveCache[cacheKey]?.let { return it }

    val findUrl =
        "https://api.themoviedb.org/3/find/${URLEncoder.encode(id, "UTF-8")}?api_key=$apiKey&external_source=imdb_id"

    val req =
        Request.Builder()
            .url(findUrl)
            .get()
            .build()

    return runCatching {
        TmdbClient.client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use null
            val bodyStr = res.body?.string().orEmpty()
            if (bodyStr.isBlank()) return@use null
            val root = JSONObject(bodyStr)
            val hit =
                when (mediaType.lowercase()) {
                    "movie" -> root.optJSONArray("movie_results")?.optJSONObject(0)
                    "tv" -> root.optJSONArray("tv_results")?.optJSONObject(0)
                    else -> null
                }
            // Takes the first matching result; a missing or non-positive id yields null.
            hit?.optInt("id", -1)?.takeIf { it > 0 }
        }
    }.getOrNull().also { TmdbClient.imdbResolveCache[cacheKey] = it }
}
