package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

internal suspend fun TmdbClient.fetchTvCertificationDirect(apiKey: String, tvId: Int, country: String = "FR"): String? = withContext(Dispatchers.IO) {
    // A blank key or non-positive id returns null without a request, the same result as a missing
    // rating.
    if (apiKey.isBlank() || tvId <= 0) return@withContext null
    val url = "https://api.themoviedb.org/3/tv/$tvId/content_ratings?api_key=$apiKey"
    val req = Request.Builder().url(url).get().build()
    // Network and HTTP errors (a 404 aside) are thrown, so callers can tell a failed lookup from a
    // show without a rating; a 404 or a JSON error gives null.
    runCatching {
        TmdbClient.client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use if (res.code == 404) null else throw IOException("HTTP ${res.code}")
            val body = res.body?.string().orEmpty()
            if (body.isBlank()) return@use null
            TmdbClient.parseTvCertification(JSONObject(body), country)
        }
    }.onFailure { if (it is IOException) throw it }.getOrNull()
}
