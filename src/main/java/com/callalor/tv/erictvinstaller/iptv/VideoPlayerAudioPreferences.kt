/*
 * Builds the string keys under which audio and online-subtitle choices are stored for each piece
 * of content. Each builder tries the most specific identity first and falls back to the stream
 * URL. Each returns null when nothing identifies the content.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.Uri

fun buildPlayerAudioPreferenceKey(
    contentType: String?,
    contentId: Int?,
    contentKey: String?,
    seriesId: Int? = null,
    url: String
): String? {
    // All episodes of a series share one audio key; seriesId 42 gives "series:42". A seriesId of 0
    // or less falls through to the next check.
    if (contentType.equals("EPISODE", ignoreCase = true) && seriesId != null && seriesId > 0) {
        return "series:$seriesId"
    }

    // A non-blank contentKey is trimmed before use, so "  abc " gives "content:abc".
    contentKey?.trim()?.takeIf { it.isNotBlank() }?.let { key ->
        return "content:$key"
    }

    // Unlike the checks above, contentId is accepted here even when it is zero or negative.
    if (!contentType.isNullOrBlank() && contentId != null) {
        return "${contentType.lowercase()}:$contentId"
    }

    // The stream id is the numeric part of the last path segment before its first dot, so
    // ".../movie/u/p/123.mkv" gives "vod:123". Timeshift URLs read the "stream" query parameter
    // instead.
    val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val segment = parsed.lastPathSegment
    val streamId = segment?.substringBefore('.')?.toIntOrNull()
    val timeshiftStreamId = parsed.getQueryParameter("stream")?.toIntOrNull()

    // Branch order matters: the substring tests match anywhere in the URL, and the timeshift check
    // runs first.
    return when {
        url.contains("/streaming/timeshift.php", ignoreCase = true) && timeshiftStreamId != null -> {
            "catchup:$timeshiftStreamId"
        }
        url.contains("/live/", ignoreCase = true) && streamId != null -> {
            "live:$streamId"
        }
        url.contains("/radio/", ignoreCase = true) && streamId != null -> {
            "radio:$streamId"
        }
        url.contains("/movie/", ignoreCase = true) && streamId != null -> {
            "vod:$streamId"
        }
        url.contains("/series/", ignoreCase = true) && streamId != null -> {
            "series:$streamId"
        }
        else -> null
    }
}

fun buildPlayerOnlineSubtitlePreferenceKey(
    contentType: String?,
    contentId: Int?,
    contentKey: String?,
    seriesId: Int? = null,
    season: Int? = null,
    episode: Int? = null,
    url: String
): String? {
    // Here contentKey outranks everything, and episodes are keyed by series, season and episode
    // rather than by series alone.
    contentKey?.trim()?.takeIf { it.isNotBlank() }?.let { key ->
        return "content:$key"
    }

    if (contentType.equals("EPISODE", ignoreCase = true)) {
        if (seriesId != null && seriesId > 0 && season != null && season > 0 && episode != null && episode > 0) {
            return "episode:$seriesId:$season:$episode"
        }
        if (contentId != null && contentId > 0) {
            return "episode:$contentId"
        }
    }

    if (contentType.equals("VOD", ignoreCase = true) && contentId != null && contentId > 0) {
        return "vod:$contentId"
    }

    val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val streamId = parsed.lastPathSegment?.substringBefore('.')?.toIntOrNull()

    return when {
        url.contains("/movie/", ignoreCase = true) && streamId != null -> "vod:$streamId"
        url.contains("/series/", ignoreCase = true) && streamId != null -> "episode:$streamId"
        else -> null
    }
}

fun buildPlayerOnlineSubtitleSeasonPreferenceKey(
    contentType: String?,
    seriesId: Int? = null,
    season: Int? = null
): String? {
    // Only episodes with a positive seriesId and season get a key shared across that season.
    if (!contentType.equals("EPISODE", ignoreCase = true)) return null
    return if (seriesId != null && seriesId > 0 && season != null && season > 0) {
        "season:$seriesId:$season"
    } else {
        null
    }
}
