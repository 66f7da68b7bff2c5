package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo

/**
 * The poster queries select no update time, so updatedAtMs, the server timestamps and some metadata may be absent.
 */
data class StreamPosterRow(
    val id: Int,
    @ColumnInfo(name = "category_id") val categoryId: Int?,
    val name: String,
    @ColumnInfo(name = "cover") val icon: String?,
    val containerExtension: String?,
    @ColumnInfo(name = "release_date") val year: String?,
    @ColumnInfo(name = "overview") val plot: String?,
    val rating: String?,
    val genre: String?,
    val updatedAtMs: Long?,
    val serverAddedAtMs: Long?,
    val serverModifiedAtMs: Long?,
    val tmdbId: Int? = null
)
