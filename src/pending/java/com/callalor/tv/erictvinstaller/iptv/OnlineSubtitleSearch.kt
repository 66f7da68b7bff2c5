/*
 * Sends a subtitle search to the server on the IO dispatcher and turns its JSON reply into a list
 * of results. Only the title is required. Optional filters are added to the body only when they
 * hold a usable value, so the server sees absent keys rather than zeros or blanks. The request
 * goes through the same authenticatedPost and sharedClient path as downloads, and
 * OnlineSubtitleClient.parseResults parses the hits.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun searchOnlineSubtitles(
    title: String,
    context: Context,
    contentType: String? = null,
    language: String? = null,
    season: Int? = null,
    episode: Int? = null,
    releaseDate: String? = null,
    tmdbId: Int? = null,
    imdbId: String? = null
): OnlineSubtitleSearchOutcome = withContext(Dispatchers.IO) {
    val cleanTitle = title.trim()
    if (cleanTitle.isBlank()) {
        return@withContext OnlineSubtitleSearchOutcome(false, message = "Titre indisponible.")
    }
    val body = JSONObject().apply {
        put("action", "search")
        put("title", cleanTitle)
        // contentType is always put, as an empty string when null, unlike the filters below.
        put("contentType", contentType.orEmpty())
        // Language goes through normalizeLanguage, including when null.
        put("language", OnlineSubtitleClient.normalizeLanguage(language))
        // Zero or negative season and episode values are dropped, so season=0 adds no season key.
        season?.takeIf { it > 0 }?.let { put("season", it) }
        episode?.takeIf { it > 0 }?.let { put("episode", it) }
        // Release date and IMDb id are trimmed and left out when blank.
        releaseDate?.trim()?.takeIf { it.isNotBlank() }?.let { put("releaseDate", it) }
        // The TMDB id is sent only when positive.
        tmdbId?.takeIf { it > 0 }?.let { put("tmdbId", it) }
        imdbId?.trim()?.takeIf { it.isNotBlank() }?.let { put("imdbId", it) }
    }
    val request = OnlineSubtitleClient.authenticatedPost(context, body)
        ?: return@withContext OnlineSubtitleSearchOutcome(false, message = "Connexion serveur requise.")
    try {
        OnlineSubtitleClient.sharedClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Blank text is rejected here because JSONObject would throw on it.
            if (!response.isSuccessful || text.isBlank()) {
                return@use OnlineSubtitleSearchOutcome(false, message = "Recherche sous-titres impossible.")
            }
            val payload = JSONObject(text)
            if (!payload.optBoolean("ok", false)) {
                return@use OnlineSubtitleSearchOutcome(
                    false,
                    message = payload.optString("message").trim().ifBlank { "Recherche sous-titres impossible." }
                )
            }
            // A missing results array yields ok=true with an empty list, not an error.
            OnlineSubtitleSearchOutcome(
                true,
                results = OnlineSubtitleClient.parseResults(payload.optJSONArray("results") ?: JSONArray())
            )
        }
    } catch (_: Throwable) {
        // Any thrown error, including bad JSON or cancellation, becomes the generic search
        // failure.
        OnlineSubtitleSearchOutcome(false, message = "Recherche sous-titres impossible.")
    }
}
