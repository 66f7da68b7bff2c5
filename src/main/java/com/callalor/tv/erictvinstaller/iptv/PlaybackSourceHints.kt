/*
 * Picks a stream MIME type, preferring an explicit hint and otherwise matching substrings of the
 * URL.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

internal fun detectMimeTypeHint(
    url: String,
    explicitHint: String? = null
): String? {
    // A non-blank hint is returned trimmed, so " video/mp4 " gives "video/mp4"; a blank one falls
    // through.
    explicitHint?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

    val normalized = url.lowercase(Locale.ROOT)

    // The first matching branch wins, so ".../live/a.m3u8" is HLS, not MPEG-TS; unmatched URLs
    // give null.
    return when {
        ".m3u8" in normalized -> "application/x-mpegURL"
        ".mpd" in normalized -> "application/dash+xml"
        ".mp4" in normalized -> "video/mp4"
        ".mkv" in normalized -> "video/x-matroska"
        ".avi" in normalized -> "video/x-msvideo"
        ".mov" in normalized -> "video/quicktime"
        ".mp3" in normalized -> "audio/mpeg"
        ".aac" in normalized -> "audio/aac"
        ".ts" in normalized ||
            "/live/" in normalized ||
            "timeshift.php" in normalized -> "video/mp2t"
        else -> null
    }
}
