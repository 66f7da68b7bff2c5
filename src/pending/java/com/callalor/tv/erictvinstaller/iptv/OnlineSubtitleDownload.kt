/*
 * Asks the subtitle server, on the IO dispatcher, to download the subtitle named by a token, then
 * caches the file locally. The body is built here and signed by
 * OnlineSubtitleClient.authenticatedPost. It is sent with the shared client, and the reply's url
 * is handed to cacheSubtitleFile. Failures inside the call come back as ok=false with a French
 * message rather than an exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun downloadOnlineSubtitle(
    token: String,
    context: Context
): OnlineSubtitleDownloadOutcome = withContext(Dispatchers.IO) {
    // Trim first so a whitespace-only token is rejected before any request is built.
    val cleanToken = token.trim()
    if (cleanToken.isBlank()) {
        return@withContext OnlineSubtitleDownloadOutcome(false, message = "Sous-titre invalide.")
    }
    val body = JSONObject().apply {
        put("action", "download")
        put("token", cleanToken)
    }
    // A null request ends here with the connection-required message, before any network call.
    val request = OnlineSubtitleClient.authenticatedPost(context, body)
        ?: return@withContext OnlineSubtitleDownloadOutcome(false, message = "Connexion serveur requise.")
    try {
        // use closes the response once the body is read, and the block's last value becomes the
        // outcome.
        OnlineSubtitleClient.sharedClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An HTTP error and an empty body both give the generic failure, since JSONObject
            // would throw on blank text.
            if (!response.isSuccessful || text.isBlank()) {
                return@use OnlineSubtitleDownloadOutcome(false, message = "Téléchargement impossible.")
            }
            val payload = JSONObject(text)
            // A missing ok field counts as false, and the server's message is shown when it is not
            // blank.
            if (!payload.optBoolean("ok", false)) {
                return@use OnlineSubtitleDownloadOutcome(
                    false,
                    message = payload.optString("message").trim().ifBlank { "Téléchargement impossible." }
                )
            }
            val urlValue = payload.optString("url").trim()
            if (urlValue.isBlank()) {
                return@use OnlineSubtitleDownloadOutcome(false, message = "Fichier sous-titre indisponible.")
            }
            // The remote url is not returned directly, and a blank cached url is treated as
            // unavailable.
            val localUrl = OnlineSubtitleClient.cacheSubtitleFile(context, cleanToken, payload, urlValue)
            if (localUrl.isBlank()) {
                return@use OnlineSubtitleDownloadOutcome(false, message = "Fichier sous-titre indisponible.")
            }
            OnlineSubtitleDownloadOutcome(true, url = localUrl)
        }
    } catch (_: Throwable) {
        OnlineSubtitleDownloadOutcome(false, message = "Téléchargement impossible.")
    }
}
