/*
 * Holds one TMDB work's type, id, titles, year and a completeness flag.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TmdbWorkTitleEvidence(
    val type: String,
    val tmdbId: Int,
    val titles: List<String>,
    val year: Int?,
    val complete: Boolean,
)
