/*
 * Defines the Room table `streams`, with one row per stream per type. Each row holds listing
 * fields, metadata such as plot, cast and ratings, and sync timestamps. The entity annotation sets
 * a composite key and the index set, and the data class maps Kotlin properties onto snake_case
 * column names.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The key is the pair (type, stream_id), so one stream id may occur once under each type. Every
 * index starts with type and most follow with is_active, so queries limited to one type's active
 * rows can use them. modified_at is indexed descending for newest-first reads.
 */
@Entity(
    tableName = "streams", primaryKeys = ["type", "stream_id"],
    // The indexes MIGRATION_8_9, 10_11, 11_12 and 14_15 create.
    indices = [
        Index(name = "index_StreamEntity_type_isActive_categoryId_sortOrder", value = ["type", "is_active", "category_id", "sortOrder"]),
        Index(name = "index_StreamEntity_type_isActive_id", value = ["type", "is_active", "id"]),
        Index(name = "index_StreamEntity_type_isActive_serverModifiedAtMs", value = ["type", "is_active", "modified_at"], orders = [Index.Order.ASC, Index.Order.ASC, Index.Order.DESC]),
        Index(name = "index_StreamEntity_type_isActive_sortTitleKey_id", value = ["type", "is_active", "sort_title_key", "id"]),
        Index(name = "index_StreamEntity_type_isActive_categoryId_sortTitleKey_id", value = ["type", "is_active", "category_id", "sort_title_key", "id"]),
        Index(name = "index_StreamEntity_type_tmdbId", value = ["type", "provider_tmdb_id"]),
    ]
)
/**
 * Every property after updatedAtMs has a default, so callers may leave them out. rowId defaults to
 * the id argument, which keeps column id equal to stream_id unless set. sortTitleKey defaults to
 * an empty string rather than null.
 */
data class StreamEntity(
    val type: String,
    @ColumnInfo(name = "stream_id") val id: Int,
    @ColumnInfo(name = "category_id") val categoryId: Int?,
    val name: String,
    @ColumnInfo(name = "stream_icon") val icon: String?,
    @ColumnInfo(name = "epg_channel_id") val epgChannelId: String?,
    val containerExtension: String?,
    val streamType: String?,
    @ColumnInfo(name = "has_catchup") val hasCatchup: Boolean,
    @ColumnInfo(name = "catchup_days") val catchupDays: Int?,
    val sortOrder: Int,
    val year: String?,
    val plot: String?,
    val rating: String?,
    val genre: String?,
    @ColumnInfo(name = "cast_text") val cast: String?,
    val director: String?,
    @ColumnInfo(name = "is_active") val isActive: Boolean,
    @ColumnInfo(name = "updated_at") val updatedAtMs: Long,
    @ColumnInfo(name = "added_at") val serverAddedAtMs: Long? = null,
    @ColumnInfo(name = "modified_at") val serverModifiedAtMs: Long? = null,
    @ColumnInfo(name = "sort_title_key") val sortTitleKey: String = "",
    @ColumnInfo(name = "provider_tmdb_id") val tmdbId: Int? = null,
    // Further columns IptvDao reads; `id` repeats the stream id for its id-ordered pages and poster rows.
    @ColumnInfo(name = "id") val rowId: Int = id,
    val cover: String? = null,
    @ColumnInfo(name = "duration_secs") val durationSecs: Int? = null,
    @ColumnInfo(name = "release_date") val releaseDate: String? = null,
    @ColumnInfo(name = "rating_5based") val rating5Based: Double? = null,
    val overview: String? = null,
    @ColumnInfo(name = "last_seen") val lastSeenMs: Long? = null,
    @ColumnInfo(name = "category_name") val categoryName: String? = null,
    @ColumnInfo(name = "platform_key") val platformKey: String? = null,
)
