/*
 * Pages through TMDB's weekly trending movies with OkHttp via TmdbClient.client, turning each
 * usable result into a TmdbClient.TmdbMovie. It stops once max distinct movies are gathered, the
 * reported page count runs out, or a page yields nothing. Each page is parsed inside the
 * response's use block, which also updates totalPages for the loop condition. Movies keep
 * first-seen order, and repeats across pages are skipped by id.
 */
package com.callalor.tv.erictvinstaller.iptv

import okhttp3.Request
import org.json.JSONObject

internal suspend fun TmdbClient.fetchTrendingMovies(
    apiKey: String,
    max: Int,
    language: String = "fr-FR"
): List<TmdbClient.TmdbMovie> {
    if (apiKey.isBlank()) return emptyList()
    // Any thrown error, from the network or from JSON parsing, also drops movies gathered on
    // earlier pages and yields an empty list.
    return runCatching {
        val results = mutableListOf<TmdbClient.TmdbMovie>()
        var page = 1
        var totalPages = Int.MAX_VALUE

        // A max of zero or less skips the loop entirely and returns an empty list.
        while (results.size < max && page <= totalPages) {
            val url =
                "https://api.themoviedb.org/3/trending/movie/week?api_key=$apiKey&language=$language&page=$page"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val pageResults: List<TmdbClient.TmdbMovie> = TmdbClient.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val body = resp.body?.string().orEmpty()
                if (body.isBlank()) return@use emptyList()
                val json = JSONObject(body)
                // Without total_pages, the current page becomes the last one. coerceAtLeast stops
                // a smaller value, such as 0 on page 1, from ending paging before this page is
                // kept.
                totalPages = json.optInt("total_pages", page).coerceAtLeast(page)
                val arr = json.optJSONArray("results") ?: return@use emptyList()
                val list = mutableListOf<TmdbClient.TmdbMovie>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optInt("id", -1)
                    // Falls back to name when title is missing or blank. Entries still lacking a
                    // title or a positive id are dropped.
                    val title = obj.optString("title").ifBlank { obj.optString("name") }
                    if (id > 0 && title.isNotBlank()) {
                        val original = obj.optString("original_title")?.takeIf { it.isNotBlank() }
                        val poster =
                            obj.optString("poster_path")?.trim()?.takeIf { it.isNotEmpty() }
                                ?.let { path ->
                                    "https://image.tmdb.org/t/p/w342$path"
                                }
                        val backdrop =
                            obj.optString("backdrop_path")?.trim()?.takeIf { it.isNotEmpty() }
                                ?.let { path ->
                                    "https://image.tmdb.org/t/p/w1280$path"
                                }
                        val overview = obj.optString("overview")?.takeIf { it.isNotBlank() }
                        val releaseDate =
                            obj.optString("release_date")?.takeIf { it.isNotBlank() }
                        // NaN marks an absent vote_average. A zero average, like a zero vote_count
                        // below, is also stored as null.
                        val rating = obj.optDouble("vote_average", Double.NaN)
                            .takeIf { !it.isNaN() && it > 0.0 }
                        val votes = obj.optInt("vote_count", 0).takeIf { it > 0 }
                        list += TmdbClient.TmdbMovie(
                            id = id,
                            title = title,
                            originalTitle = original,
                            posterUrl = poster,
                            backdropUrl = backdrop,
                            overview = overview,
                            releaseDate = releaseDate,
                            rating = rating,
                            voteCount = votes
                        )
                    }
                }
                list
            }
            // An empty page ends paging rather than moving on. This happens on a failed or blank
            // response, a missing results array, or when every entry was filtered out.
            if (pageResults.isEmpty()) break
            for (movie in pageResults) {
                if (results.none { it.id == movie.id }) {
                    results += movie
                }
                // Stops mid-page once max is reached: with max 30 and 20 new movies per page, all
                // of page 1 and the first 10 new ones from page 2 are kept.
                if (results.size >= max) break
            }
            page += 1
        }
        results
    }.getOrDefault(emptyList())
}
