/*
 * Fetches one movie release date or show first-air date from TMDB over HttpURLConnection, and
 * stores each answer in TmdbClient.releaseDateCache under "mediaType|id". A null result means no
 * answer this time and is never cached. An empty string is a cached answer with no usable date.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchReleaseDate(
    apiKey: String,
    id: Int,
    mediaType: String
): String? {
    if (apiKey.isBlank() || id <= 0) return null
    val key = "$mediaType|$id"
    (TmdbClient.releaseDateCache[key])?.let { return it }

    return runCatching {
        // Any mediaType other than "movie" uses the tv path, but the cache key keeps the raw
        // value, so "tv" and "show" are cached apart.
        val typePath = if (mediaType == "movie") "movie" else "tv"
        val url = "https://api.themoviedb.org/3/$typePath/$id?api_key=$apiKey"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            when (conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(body)
                    val date = if (mediaType == "movie") {
                        obj.optString("release_date")
                    } else {
                        obj.optString("first_air_date")
                    }?.trim().orEmpty()
                    // A value shorter than four characters, such as "abc", becomes empty, while a
                    // full YYYY-MM-DD value is kept whole.
                    val clean = if (date.length >= 4) date else ""
                    TmdbClient.releaseDateCache[key] = clean
                    clean
                }
                // An unknown id is cached as an empty date so it is not requested again.
                404 -> "".also { TmdbClient.releaseDateCache[key] = it }
                else -> null
            }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
