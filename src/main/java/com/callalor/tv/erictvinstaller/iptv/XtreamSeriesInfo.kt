/*
 * Immutable series metadata in which only title is required. Every other field defaults to null,
 * except seasons, which defaults to an empty list, so callers can iterate it without a null check.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamSeriesInfo(
    val title: String,
    val plot: String? = null,
    val cover: String? = null,
    val rating: String? = null,
    val year: String? = null,
    val genres: String? = null,
    val duration: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val trailer: String? = null,
    val tmdbId: Int? = null,
    val imdbId: String? = null,
    val seasons: List<XtreamSeriesSeason> = emptyList()
)
