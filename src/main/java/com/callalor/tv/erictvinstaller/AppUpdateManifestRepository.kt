package com.callalor.tv.erictvinstaller

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/** The updates server's manifest (updates.json), from its CDN address, then its legacy path. */
object AppUpdateManifestRepository {
    const val UPDATES_JSON_URL = ServerUpdateUrls.APK_CDN_BASE + "updates.json"

    fun getManifestJson(context: Context): String? =
        ServerUpdateUrls.candidates(UPDATES_JSON_URL).firstNotNullOfOrNull { fetchText(it) }

    /** The body of a 200 answer, or null. */
    fun fetchText(url: String): String? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 8_000
        try {
            if (c.responseCode != 200) null else c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}
