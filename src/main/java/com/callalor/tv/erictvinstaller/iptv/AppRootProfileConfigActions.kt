/*
 * Turns typed server input into a base URL plus optional credentials, and stamps when each
 * playlist last finished a full startup sync.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.net.Uri

fun appRootParseServerInput(raw: String): Triple<String, String?, String?> {
    val t = raw.trim()
    if (t.isBlank()) return Triple("", null, null)
    val withScheme = if (t.contains("://")) t else "http://$t"
    return try {
        val uri = Uri.parse(withScheme)
        val host = uri.host
        if (host.isNullOrBlank()) return Triple(t, null, null)
        // Uri.port is -1 when no port was typed, so the port is then left out. The path is always
        // dropped.
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val scheme = uri.scheme ?: "http"
        val server = "$scheme://$host$port"
        Triple(server, uri.getQueryParameter("username"), uri.getQueryParameter("password"))
    } catch (_: Throwable) {
        Triple(t, null, null)
    }
}

/** Réglages de profil liés au démarrage : date de la dernière synchronisation complète par abonnement. */
internal class AppRootProfileConfigActions(
    private val prefs: SharedPreferences,
) {
    /** Stamps `startup_sync_last_ms_<playlist>`, read back by the cached-startup-catalogue check. */
    fun markStartupSyncCompleted(playlistId: String) {
        val id = playlistId.trim()
        // Blank ids are skipped, so no stamp is written under the bare key prefix.
        if (id.isBlank()) return
        prefs.edit().putLong("startup_sync_last_ms_$id", System.currentTimeMillis()).apply()
    }
}
