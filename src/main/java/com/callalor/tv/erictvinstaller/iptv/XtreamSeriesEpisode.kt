/*
 * Immutable record of one episode in which only id, title and season are required, while every
 * other field defaults to null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamSeriesEpisode(
    val id: Int,
    val title: String,
    val season: Int,
    val episode: Int? = null,
    val containerExtension: String? = null,
    val info: String? = null,
    val cover: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null
)
