package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Equality covers every field, updatedAtMs included, so copies differing only by timestamp are
 * unequal; the last four fields are optional.
 */
data class StreamEntity(
    val type: String,
    val id: Int,
    val categoryId: Int?,
    val name: String,
    val icon: String?,
    val epgChannelId: String?,
    val containerExtension: String?,
    val streamType: String?,
    val hasCatchup: Boolean,
    val catchupDays: Int?,
    val sortOrder: Int,
    val year: String?,
    val plot: String?,
    val rating: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val isActive: Boolean,
    val updatedAtMs: Long,
    val serverAddedAtMs: Long? = null,
    val serverModifiedAtMs: Long? = null,
    val sortTitleKey: String = "",
    val tmdbId: Int? = null,
)
