/*
 * Builds up to max movies related to one TMDB movie id. Recommendations are taken first, and any
 * remaining slots are filled from similar titles, with ids kept unique in arrival order. Results,
 * empty ones included, are cached in TmdbClient.relatedMovieHitsCache for 30 minutes under a key
 * of id, language and max, so a different max gets a separate entry. Request or parse failures on
 * either path yield no hits instead of an exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

suspend fun CoroutineScope.fetchRelatedMovieHits(
    apiKey: String,
    movieId: Int,
    max: Int,
    language: String
): List<TmdbClient.TmdbSearchHit> {
    if (apiKey.isBlank() || movieId <= 0 || max <= 0) return emptyList()
    val cacheKey = "movie_related|$movieId|$language|$max"
    val now = System.currentTimeMillis()
    // A fresh entry returns straight from the whole function. An expired one stays in place and is
    // overwritten below.
    TmdbClient.relatedMovieHitsCache[cacheKey]?.let { cached ->
        if (cached.expiresAtMs > now) return cached.results
    }

    val seen = LinkedHashMap<Int, TmdbClient.TmdbSearchHit>()
    fun mergeUnique(items: List<TmdbClient.TmdbSearchHit>) {
        for (item in items) {
            if (seen.containsKey(item.id)) continue
            seen[item.id] = item
            // Stops as soon as max is reached, so with max 10 and 7 recommendations only the first
            // 3 new ids from similar are kept.
            if (seen.size >= max) break
        }
    }

    // Recommendations first, topped up with similar titles if still short
    mergeUnique(fetchMovieRelatedPath(movieId, apiKey, language, "recommendations", max))
    if (seen.size < max) {
        mergeUnique(fetchMovieRelatedPath(movieId, apiKey, language, "similar", max))
    }

    val out = seen.values.take(max)
    // 30L * 60L * 1000L is 1,800,000 ms, which is half an hour from now.
    TmdbClient.relatedMovieHitsCache[cacheKey] = TmdbClient.CachedSearchHits(now + 30L * 60L * 1000L, out)
    return out
}

private fun fetchMovieRelatedPath(
    movieId: Int,
    apiKey: String,
    language: String,
    path: String,
    max: Int
): List<TmdbClient.TmdbSearchHit> {
    return runCatching {
        val url =
            "https://api.themoviedb.org/3/movie/$movieId/$path?api_key=$apiKey&language=$language&page=1"
        val req = Request.Builder().url(url).get().build()
        TmdbClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()
            val arr = JSONObject(body).optJSONArray("results")
            TmdbClient.parseSearchHits(arr, "movie", max)
        }
    }.getOrElse { emptyList() }
}
