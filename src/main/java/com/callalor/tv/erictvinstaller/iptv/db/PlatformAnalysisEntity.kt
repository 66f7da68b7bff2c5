package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Platform analysis for one stream; releaseDate defaults to null when omitted.
 */
data class PlatformAnalysisEntity(
    val contentType: String,
    val streamId: Int,
    val categoryId: Int?,
    val tmdbId: Int?,
    val matchedTitle: String?,
    val platformKey: String?,
    val platformLabel: String?,
    val analyzedAtMs: Long,
    val sourceUpdatedAtMs: Long,
    val releaseDate: String? = null
)
