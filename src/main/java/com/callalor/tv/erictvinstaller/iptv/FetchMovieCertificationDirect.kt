package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

/**
 * Appel direct à /release_dates, sans cache.
 */
internal suspend fun TmdbClient.fetchMovieCertificationDirect(apiKey: String, movieId: Int, country: String = "FR"): String? =
    withContext(Dispatchers.IO) {
        // Blank keys and ids of zero or below never reach the network; they return null at once.
        if (apiKey.isBlank() || movieId <= 0) return@withContext null
        val releaseDatesUrl =
            "https://api.themoviedb.org/3/movie/$movieId/release_dates?api_key=$apiKey"
        val relRequest = Request.Builder().url(releaseDatesUrl).get().build()
        // Network and HTTP errors (a 404 aside) are thrown, so the caller can tell a failed lookup
        // from a film without a rating; a 404 or a JSON error gives null. No cache is read or
        // written here.
        return@withContext runCatching {
            TmdbClient.client.newCall(relRequest).execute().use { response ->
                if (!response.isSuccessful) return@runCatching if (response.code == 404) null else throw IOException("HTTP ${response.code}")
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@runCatching null
                TmdbClient.parseMovieCertification(JSONObject(body), country)
            }
        }.onFailure { if (it is IOException) throw it }.getOrNull()
    }
