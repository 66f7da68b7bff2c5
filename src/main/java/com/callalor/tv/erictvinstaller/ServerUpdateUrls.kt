package com.callalor.tv.erictvinstaller

/** Candidate download URLs for update files hosted on the APK hosts. */
object ServerUpdateUrls {
    const val APK_CDN_BASE = "https://apk.updates.example/"
    const val APK_LEGACY_BASE = "https://updates.example/apk/"

    /** Only accepts the APK hosts; returns the CDN URL, then its legacy path fallback. */
    fun apkUrlCandidates(url: String): List<String> {
        val trimmed = when {
            url.startsWith(APK_CDN_BASE, ignoreCase = true) -> url.substring(APK_CDN_BASE.length)
            url.startsWith(APK_LEGACY_BASE, ignoreCase = true) -> url.substring(APK_LEGACY_BASE.length)
            else -> return emptyList()
        }.trimStart('/')

        // Query and fragment are dropped only for the file-type check. Both candidates keep them.
        val withoutQuery = trimmed.substringBefore('?').substringBefore('#')
        if (!withoutQuery.endsWith(".apk", ignoreCase = true) &&
            !withoutQuery.equals("updates.json", ignoreCase = true)
        ) return emptyList()

        return buildList(2) {
            val cdn = APK_CDN_BASE + trimmed
            val legacy = APK_LEGACY_BASE + trimmed
            add(cdn)
            // The two bases differ, so the legacy URL is always added after the CDN one.
            if (legacy != cdn) add(legacy)
        }
    }

    /**
     * URLs on other hosts, and unsupported files on the APK hosts, fall through to UrlFallback.
     */
    fun candidates(url: String): List<String> =
        apkUrlCandidates(url).ifEmpty { UrlFallback.candidates(url) }
}
