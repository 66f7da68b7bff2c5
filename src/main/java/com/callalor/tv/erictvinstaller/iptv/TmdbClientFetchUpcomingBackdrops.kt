/*
 * Turns the backdrop paths of TMDB's first page of upcoming movies into at most max w1280 image
 * URLs. A blank key, an HTTP error, an empty body or malformed JSON all give an empty list, while
 * exceptions thrown by execute propagate to the caller.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun TmdbClient.fetchUpcomingBackdrops(apiKey: String, language: String = "fr-FR", max: Int): List<String> = withContext(Dispatchers.IO) {
    if (apiKey.isBlank()) return@withContext emptyList()
    val url = "https://api.themoviedb.org/3/movie/upcoming?api_key=$apiKey&language=$language&page=1"
    val req = Request.Builder().url(url).get().build()
    TmdbClient.client.newCall(req).execute().use { res ->
        if (!res.isSuccessful) return@withContext emptyList()
        val body = res.body?.string().orEmpty()
        if (body.isBlank()) return@withContext emptyList()
        runCatching {
            val root = JSONObject(body)
            val arr = root.optJSONArray("results") ?: return@runCatching emptyList()
            val out = ArrayList<String>(max)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val backdropPath = o.optString("backdrop_path").trim()
                if (backdropPath.isBlank()) continue
                out.add("https://image.tmdb.org/t/p/w1280$backdropPath")
                // The check runs after add, so max 0 still yields one URL, and a negative max
                // makes ArrayList throw, which ends as an empty list.
                if (out.size >= max) break
            }
            // Duplicates are dropped after the cap, so the result can hold fewer than max URLs.
            out.distinct()
        }.getOrDefault(emptyList())
    }
}
