/*
 * Internal record of artwork metadata for one normalized title, stamped with updatedAtMs.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only the first two fields are required; omitted ones default to null, kind FALLBACK and source
 * label Replay.
 */
internal data class ReplayArtworkCacheEntry(
    val updatedAtMs: Long,
    val normalizedTitle: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val matchedTitle: String? = null,
    val overview: String? = null,
    val yearLabel: String? = null,
    val kind: ReplayArtworkKind = ReplayArtworkKind.FALLBACK,
    val sourceLabel: String = "Replay",
    val tmdbVoteAverage: Double? = null,
    val tmdbVoteCount: Int? = null,
    val tmdbPopularity: Double? = null
)
