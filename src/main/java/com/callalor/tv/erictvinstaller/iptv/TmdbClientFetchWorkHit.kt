/*
 * Looks up a movie or TV work by id and caches results in a shared map, keyed by media type, id
 * and language. A missing key, HTTP errors other than 404, exceptions and unparsable bodies are
 * flagged transient and never cached. A 404 gives an empty non-transient result, which is cached.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.TmdbClient.WorkHitLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun TmdbClient.fetchWorkHit(apiKey: String, id: Int, mediaType: String, language: String = "fr-FR"): WorkHitLookup = withContext(Dispatchers.IO) {
    if (apiKey.isBlank()) return@withContext WorkHitLookup(transientFailure = true)
    if (id <= 0 || (mediaType != "movie" && mediaType != "tv")) return@withContext WorkHitLookup(null, "", false)
    val cacheKey = "$mediaType|$id|$language"
    TmdbClient.workHitCache[cacheKey]?.let { return@withContext it }
    val url = "https://api.themoviedb.org/3/$mediaType/$id?api_key=$apiKey&language=$language"
    val req = Request.Builder().url(url).get().build()
    val out = runCatching {
        TmdbClient.client.newCall(req).execute().use { res ->
            if (res.code == 404) return@use WorkHitLookup(null, "", false)
            if (!res.isSuccessful) return@use WorkHitLookup(transientFailure = true)
            val body = res.body?.string().orEmpty()
            // A null parse counts as transient, so the work is fetched again on the next call.
            parseTmdbWorkHit(body, mediaType) ?: WorkHitLookup(transientFailure = true)
        }
    }.getOrElse { WorkHitLookup(transientFailure = true) }
    if (!out.transientFailure) {
        // At 200 entries the whole cache is emptied rather than trimmed.
        if (TmdbClient.workHitCache.size >= 200) TmdbClient.workHitCache.clear()
        TmdbClient.workHitCache[cacheKey] = out
    }
    out
}
