package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * year is nullable text, the same as in IndexedStreamSearchRow.
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val contentKey: String,
    val contentType: String,
    val contentId: Int,
    val title: String,
    val posterUrl: String?,
    val year: String?,
    val updatedAtMs: Long,
)
