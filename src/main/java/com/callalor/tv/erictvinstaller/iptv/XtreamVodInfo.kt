package com.callalor.tv.erictvinstaller.iptv

/**
 * The "info" block of a player_api.php get_vod_info reply. Only name is required; a TMDB id of
 * zero or less, or a blank field, reads as null.
 */
data class XtreamVodInfo(
    val name: String,
    val tmdbId: Int? = null,
    val imdbId: String? = null,
    val year: String? = null,
    val plot: String? = null,
    val cover: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val rating: String? = null,
    val duration: String? = null,
    val trailer: String? = null,
    val containerExtension: String? = null
)
