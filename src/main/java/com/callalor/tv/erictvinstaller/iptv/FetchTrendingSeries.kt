/*
 * Pages through TMDB's weekly trending TV shows and builds TmdbClient.TmdbShow values from each
 * page. It stops once max distinct shows are collected, the last reported page is read, or a page
 * produces no shows. Each parsed page rewrites totalPages, which the loop condition reads. Shows
 * repeated on later pages are skipped by id, so first-seen order holds.
 */
package com.callalor.tv.erictvinstaller.iptv

import okhttp3.Request
import org.json.JSONObject

internal suspend fun TmdbClient.fetchTrendingSeries(
    apiKey: String,
    max: Int,
    language: String = "fr-FR"
): List<TmdbClient.TmdbShow> {
    if (apiKey.isBlank()) return emptyList()
    // Shows gathered so far are lost on any exception, and getOrDefault then returns an empty
    // list.
    return runCatching {
        val results = mutableListOf<TmdbClient.TmdbShow>()
        var page = 1
        var totalPages = Int.MAX_VALUE

        while (results.size < max && page <= totalPages) {
            val url =
                "https://api.themoviedb.org/3/trending/tv/week?api_key=$apiKey&language=$language&page=$page"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val pageResults: List<TmdbClient.TmdbShow> = TmdbClient.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val body = resp.body?.string().orEmpty()
                if (body.isBlank()) return@use emptyList()
                val json = JSONObject(body)
                // If total_pages is absent, this page is treated as the last one. The floor at the
                // current page means a low or zero count still lets this page's shows be kept.
                totalPages = json.optInt("total_pages", page).coerceAtLeast(page)
                val arr = json.optJSONArray("results") ?: return@use emptyList()
                val list = mutableListOf<TmdbClient.TmdbShow>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optInt("id", -1)
                    // Shows normally carry name, so title is only a fallback. The original title
                    // comes from original_name and the date from first_air_date.
                    val title = obj.optString("name").ifBlank { obj.optString("title") }
                    if (id > 0 && title.isNotBlank()) {
                        val original = obj.optString("original_name")?.takeIf { it.isNotBlank() }
                        // Image paths are relative and are joined to fixed-size bases: w342 for
                        // posters and w1280 for backdrops. Blank paths become null.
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
                        val firstAir =
                            obj.optString("first_air_date")?.takeIf { it.isNotBlank() }
                        val rating = obj.optDouble("vote_average", Double.NaN)
                            .takeIf { !it.isNaN() && it > 0.0 }
                        val votes = obj.optInt("vote_count", 0).takeIf { it > 0 }
                        list += TmdbClient.TmdbShow(
                            id = id,
                            title = title,
                            originalTitle = original,
                            posterUrl = poster,
                            backdropUrl = backdrop,
                            overview = overview,
                            firstAirDate = firstAir,
                            rating = rating,
                            voteCount = votes
                        )
                    }
                }
                list
            }
            // A page with no kept shows ends paging even if later pages exist, because a failed
            // request or a missing results array looks the same here.
            if (pageResults.isEmpty()) break
            for (show in pageResults) {
                if (results.none { it.id == show.id }) {
                    results += show
                }
                // Checked after each added show, so the list never grows past max.
                if (results.size >= max) break
            }
            page += 1
        }
        results
    }.getOrDefault(emptyList())
}
