/*
 * Holds one poster's display data: the posterUrl, overview, date and voteAverage fields may be
 * null, and availability is kept as two separate flags.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupPosterPreview(
    val id: Int,
    val title: String,
    val titleCandidates: List<String>,
    val posterUrl: String?,
    val overview: String?,
    val date: String?,
    val voteAverage: Double?,
    val available: Boolean,
    val availabilityKnown: Boolean
)
