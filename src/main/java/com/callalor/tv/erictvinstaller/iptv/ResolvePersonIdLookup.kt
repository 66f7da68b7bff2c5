/*
 * Finds a TMDB person id for a name by handing TmdbClient.personIdentityResolver a search
 * callback, which gets the final say. The callback queries TMDB person search for the first page
 * and reads the JSON reply through awaitPersonJson. It then builds PersonSearchCandidate entries,
 * each with up to ten known-for movie or TV works.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import okhttp3.Request

import org.json.JSONObject

suspend fun resolvePersonIdLookup(
    apiKey: String,
    personName: String,
    language: String,
    allowExactSingleName: Boolean,
): Int? {
    // A blank key returns null before any request is made.
    if (apiKey.isBlank()) return null
    return TmdbClient.personIdentityResolver.resolve(personName, language, allowExactSingleName) { query ->
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url =
            "https://api.themoviedb.org/3/search/person?api_key=$apiKey&language=$language&query=$encoded&page=1"
        Request.Builder().url(url).get().build().let { req ->
            val call = TmdbClient.personClient.newCall(req)
            // The limit passed is 256 × 1024 = 262,144 bytes.
            val raw = call.awaitPersonJson(maxBytes = 256 * 1024L)
            val results =
                JSONObject(raw).optJSONArray("results") ?: throw IOException("Person results missing")
            buildList {
                // Only the first 20 results are read, even if the page has more.
                for (index in 0 until minOf(results.length(), 20)) {
                    // Checks for cancellation before each result, so a cancelled coroutine stops
                    // between entries.
                    currentCoroutineContext().ensureActive()
                    val candidate = results.optJSONObject(index) ?: continue
                    val id = candidate.optInt("id", -1)
                    val candidateName = candidate.optString("name").trim()
                    // Skips results without a positive id or a non-blank name.
                    if (id <= 0 || candidateName.isEmpty()) continue
                    val knownFor = candidate.optJSONArray("known_for")
                    val parsedKnownFor =
                        buildList {
                            for (knownIndex in 0 until minOf(knownFor?.length() ?: 0, 10)) {
                                val work = knownFor?.optJSONObject(knownIndex) ?: continue
                                val workId = work.optInt("id", -1)
                                val mediaType = work.optString("media_type").trim()
                                // Keeps only movie or tv works with a positive id; a missing
                                // vote_count becomes 0.
                                if (workId <= 0 || mediaType !in setOf("movie", "tv")) continue
                                add(PersonKnownWork(workId, mediaType, work.optInt("vote_count", 0)))
                            }
                        }
                    add(
                        PersonSearchCandidate(
                            id = id,
                            name = candidateName,
                            knownForDepartment = candidate.optString("known_for_department").trim().ifBlank { null },
                            popularity = candidate.optDouble("popularity", 0.0),
                            knownFor = parsedKnownFor,
                        ),
                    )
                }
            }
        }
    }
}
