/*
 * Public artwork model with the cache entry's fields, except cacheKey in place of updatedAtMs.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only cacheKey and normalizedTitle are required; the rest share the cache entry's defaults.
 */
data class ReplayArtworkUi(
    val cacheKey: String,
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
