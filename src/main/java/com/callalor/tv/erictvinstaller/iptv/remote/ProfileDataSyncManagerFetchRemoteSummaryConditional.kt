/*
 * Asks the server for the profile data summary and sends the last stored version, so an unchanged
 * package can be reported without a full payload. Disabled remote management, a missing client id,
 * a failed or blank response, or any thrown exception all end as Unavailable. A true "unchanged"
 * flag in the body yields NotModified; otherwise the parsed summary is returned together with the
 * body's version as its etag.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder

internal fun ProfileDataSyncManager.fetchRemoteSummaryConditional(context: Context): ProfileDataRemoteFetch {
    val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("iptv_remote_managed", false)) return ProfileDataRemoteFetch.Unavailable

    val clientId = prefs.getString("iptv_remote_client_id", "")?.trim().orEmpty()
    if (clientId.isBlank()) return ProfileDataRemoteFetch.Unavailable

    val baseUrl = ProfileDataSyncManager.buildUrl(prefs, clientId)
    val knownVersion = prefs.getString("iptv_remote_profile_data_get_etag", null)?.trim().orEmpty()
    // With no stored version the plain URL is used; otherwise the version is URL-encoded and
    // appended as knownVersion.
    val url = if (knownVersion.isBlank()) {
        baseUrl
    } else {
        "$baseUrl&knownVersion=${URLEncoder.encode(knownVersion, Charsets.UTF_8.name())}"
    }

    val request = ProfileDataSyncManager.authenticatedRequestBuilder(context, url).get().build()
    return runCatching {
        ProfileDataSyncManager.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use ProfileDataRemoteFetch.Unavailable
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return@use ProfileDataRemoteFetch.Unavailable
            val root = JSONObject(body)
            // No change is signalled by a field in the body, not by the HTTP status code.
            if (root.optBoolean("unchanged", false)) {
                ProfileDataRemoteFetch.NotModified
            } else {
                ProfileDataRemoteFetch.Available(
                    summary = ProfileDataSyncManager.parseSummary(context, root),
                    etag = root.optString("version").trim().ifBlank { null }
                )
            }
        }
    }.getOrDefault(ProfileDataRemoteFetch.Unavailable)
}
