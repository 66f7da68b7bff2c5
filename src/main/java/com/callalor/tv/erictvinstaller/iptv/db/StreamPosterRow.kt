package com.callalor.tv.erictvinstaller.iptv.db

/**
 * updatedAtMs is always set, while the server timestamps and metadata may be absent.
 */
data class StreamPosterRow(
    val id: Int,
    val categoryId: Int?,
    val name: String,
    val icon: String?,
    val containerExtension: String?,
    val year: String?,
    val plot: String?,
    val rating: String?,
    val genre: String?,
    val updatedAtMs: Long,
    val serverAddedAtMs: Long?,
    val serverModifiedAtMs: Long?,
    val tmdbId: Int? = null
)
