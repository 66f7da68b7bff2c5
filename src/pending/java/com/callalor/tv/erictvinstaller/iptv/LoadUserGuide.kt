/*
 * Parses the remote guide and caches its text when the fetch returns one; otherwise it parses the
 * cached text, giving null when the cache can't be read.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

fun loadUserGuide(context: Context): UserGuideContent? {
    val remote = fetchUserGuideJson()
    return if (remote != null) {
        // A failed cache write is ignored, so parsing still goes ahead.
        runCatching { userGuideCacheFile(context).writeText(remote.first) }
        parseUserGuide(remote.first, remote.second)
    } else {
        // No remote copy: fall back to the cached guide, if any
        runCatching { userGuideCacheFile(context).readText() }.getOrNull()?.let {
            parseUserGuide(it, "https://guide-host.example/iptv-admin/api/mode-emploi/manuel.json")
        }
    }
}
