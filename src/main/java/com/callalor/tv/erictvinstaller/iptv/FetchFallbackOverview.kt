/*
 * Fetches a TMDB resource at a caller-given path on the IO dispatcher and returns its trimmed
 * "overview" text, or null.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchFallbackOverview(
    apiKey: String,
    path: String,
    language: String
): String? = withContext(Dispatchers.IO) {
    // A blank key or path gives null before any request is sent.
    if (apiKey.isBlank()) return@withContext null
    if (path.isBlank()) return@withContext null

    val encodedUrl = "https://api.themoviedb.org/3/$path?api_key=$apiKey&language=$language"
    val request = Request.Builder().url(encodedUrl).get().build()

    // Any thrown error, including a JSON parse failure, becomes null through getOrNull.
    runCatching {
        TmdbClient.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return@withContext null

            val json = JSONObject(body)
            // A missing or whitespace-only overview also gives null, so callers never get an empty
            // string.
            json.optString("overview").trim().ifBlank { null }
        }
    }.getOrNull()
}
