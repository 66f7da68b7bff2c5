/*
 * Room row for one favorited item, keyed by contentKey, with its display title, poster and year.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Index on contentType then updatedAtMs descending suits per-type lookups ordered newest first.
 */
@Entity(
    tableName = "favorites",
    indices = [Index(name = "index_FavoriteEntity_contentType_updatedAtMs", value = ["contentType", "updatedAtMs"], orders = [Index.Order.ASC, Index.Order.DESC])]
)
data class FavoriteEntity(
    @PrimaryKey val contentKey: String,
    val contentType: String,
    val contentId: Int,
    val title: String,
    val posterUrl: String?,
    val year: String?,
    val updatedAtMs: Long,
)
