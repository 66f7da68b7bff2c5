/*
 * Requests the first page of popular movies from the TMDB API and turns its results array into
 * TmdbClient.TmdbMovie values, capped at max. An HTTP error status is thrown as an IOException. A
 * blank key, an empty body or JSON that fails to parse all come back as an empty list. Entries
 * without a positive id or any title are skipped, and optional fields become null when blank.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

suspend fun TmdbClient.fetchPopularMovies(
    apiKey: String,
    language: String = "fr-FR",
    max: Int
): List<TmdbClient.TmdbMovie> {
    if (apiKey.isBlank()) return emptyList()

    val url = "https://api.themoviedb.org/3/movie/popular?api_key=$apiKey&language=$language&page=1"
    val req = Request.Builder()
        .url(url)
        .get()
        .build()

    // The response is closed by use once read, and only a non-2xx status escapes as an exception.
    TmdbClient.client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("TMDB movie/popular HTTP ${resp.code}")
        val body = resp.body?.string().orEmpty()
        if (body.isBlank()) return emptyList()
        // Any exception while parsing, such as malformed JSON, is turned into an empty list.
        return runCatching {
            val root = JSONObject(body)
            val arr = root.optJSONArray("results") ?: return emptyList()
            val out = ArrayList<TmdbClient.TmdbMovie>(max)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("id", -1)
                val title = o.optString("title").ifBlank { o.optString("name") }
                if (id <= 0 || title.isBlank()) continue
                val original = o.optString("original_title").takeIf { it.isNotBlank() }
                val posterPath = o.optString("poster_path").trim().takeIf { it.isNotBlank() }
                val backdropPath = o.optString("backdrop_path").trim().takeIf { it.isNotBlank() }
                val posterUrl = posterPath?.let { "https://image.tmdb.org/t/p/w342$it" }
                val backdropUrl = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" }
                val overview = o.optString("overview").takeIf { it.isNotBlank() }
                val releaseDate = o.optString("release_date").takeIf { it.isNotBlank() }
                // A missing, zero or negative rating becomes null rather than 0.0, and the same
                // happens to a zero vote count.
                val voteAverage = o.optDouble("vote_average", Double.NaN).takeIf { !it.isNaN() && it > 0.0 }
                val voteCount = o.optInt("vote_count", 0).takeIf { it > 0 }
                out.add(
                    TmdbClient.TmdbMovie(
                        id,
                        title,
                        original,
                        posterUrl,
                        backdropUrl,
                        overview,
                        releaseDate,
                        voteAverage,
                        voteCount
                    )
                )
                if (out.size >= max) break
            }
            out
        }.getOrElse { emptyList() }
    }
}
