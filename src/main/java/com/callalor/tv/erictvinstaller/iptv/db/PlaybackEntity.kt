/*
 * Room row for the playback table, keyed by the string contentKey; it stores position and duration
 * in milliseconds and when the row was last updated.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * This index sorts updatedAtMs descending within each contentType, so newest-first queries per
 * type can read it in order.
 */
@Entity(
    tableName = "playback",
    indices = [
        Index(name = "index_PlaybackEntity_contentType_updatedAtMs", value = ["contentType", "updatedAtMs"], orders = [Index.Order.ASC, Index.Order.DESC]),
        Index(name = "index_PlaybackEntity_seriesId", value = ["seriesId"]),
    ]
)
data class PlaybackEntity(
    @PrimaryKey val contentKey: String,
    val contentType: String,
    val contentId: Int,
    val seriesId: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val title: String?,
    val posterUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long
)
