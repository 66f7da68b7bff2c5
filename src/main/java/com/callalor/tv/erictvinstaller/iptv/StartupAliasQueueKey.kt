/*
 * Value key identifying a queued item by media type and TMDB id.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupAliasQueueKey(
    val type: String,
    val tmdbId: Int,
)
