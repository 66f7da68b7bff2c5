/*
 * Gathers up to max TV shows related to one TMDB series id. Recommendations come first, similar
 * shows fill any remaining room, and duplicate ids are dropped so the first arrival wins. The
 * list, even when empty, is stored in TmdbClient.relatedTvHitsCache for 30 minutes, keyed by id,
 * language and max. Either network path returns an empty list on a non-2xx status, a blank body or
 * any thrown exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

suspend fun CoroutineScope.fetchRelatedTvHits(
    apiKey: String,
    tvId: Int,
    max: Int,
    language: String
): List<TmdbClient.TmdbSearchHit> {
    // Invalid arguments return early without touching the cache.
    if (apiKey.isBlank() || tvId <= 0 || max <= 0) return emptyList()
    val cacheKey = "tv_related|$tvId|$language|$max"
    val now = System.currentTimeMillis()
    TmdbClient.relatedTvHitsCache[cacheKey]?.let { cached ->
        if (cached.expiresAtMs > now) return cached.results
    }

    // LinkedHashMap keeps insertion order, so recommendations stay ahead of similar shows.
    val seen = LinkedHashMap<Int, TmdbClient.TmdbSearchHit>()
    fun mergeUnique(items: List<TmdbClient.TmdbSearchHit>) {
        for (item in items) {
            if (seen.containsKey(item.id)) continue
            seen[item.id] = item
            if (seen.size >= max) break
        }
    }

    // Recommendations first, topped up with similar titles if still short
    mergeUnique(fetchTvRelatedPath(tvId, apiKey, language, "recommendations", max))
    if (seen.size < max) {
        mergeUnique(fetchTvRelatedPath(tvId, apiKey, language, "similar", max))
    }

    val out = seen.values.take(max)
    TmdbClient.relatedTvHitsCache[cacheKey] = TmdbClient.CachedSearchHits(now + 30L * 60L * 1000L, out)
    return out
}

private fun fetchTvRelatedPath(
    tvId: Int,
    apiKey: String,
    language: String,
    path: String,
    max: Int
): List<TmdbClient.TmdbSearchHit> {
    return runCatching {
        val url =
            "https://api.themoviedb.org/3/tv/$tvId/$path?api_key=$apiKey&language=$language&page=1"
        val req = Request.Builder().url(url).get().build()
        TmdbClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()
            val arr = JSONObject(body).optJSONArray("results")
            // Hits are parsed as the tv media type and capped at max for each path.
            TmdbClient.parseSearchHits(arr, "tv", max)
        }
    }.getOrElse { emptyList() }
}
