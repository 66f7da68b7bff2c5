/*
 * Describes a pending title to open for one profile; the first six properties are required, and
 * the rest default to null or, for directOpenAfterProfileChoice, to false.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PendingTmdbOpen(
    val profileId: String,
    val tmdbId: Int,
    val type: StartupPosterType,
    val title: String,
    val titleCandidates: List<String>,
    val posterUrl: String?,
    val overview: String? = null,
    val date: String? = null,
    val voteAverage: Double? = null,
    val directOpenAfterProfileChoice: Boolean = false,
    val preferredDisplayName: String? = null,
    val preferredStreamId: Int? = null
)
