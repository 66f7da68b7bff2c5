/*
 * Room row storing one named, ordered category per content type.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Composite key: a category_id can repeat only across different types.
 */
@Entity(tableName = "categories", primaryKeys = ["type", "category_id"])
data class CategoryEntity(
    val type: String,
    @ColumnInfo(name = "category_id") val id: Int,
    val name: String,
    @ColumnInfo(name = "position") val sortOrder: Int,
    val updatedAtMs: Long,
)
