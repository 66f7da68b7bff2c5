/*
 * Stores one analysis result per stream, with the matched title, TMDB ids, platform key and label,
 * age rating, release date and timestamps, in the Room table i_streams.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key (type, stream_id) allows only one row per stream id within each content type.
 * Both indices start with type, so queries that filter by type and then by platform_key or
 * last_analyzed_at can use them.
 */
@Entity(
    tableName = "i_streams", primaryKeys = ["type", "stream_id"],
    indices = [
        Index(name = "index_PlatformAnalysisEntity_contentType_platformKey", value = ["type", "platform_key"]),
        Index(name = "index_PlatformAnalysisEntity_contentType_analyzedAtMs", value = ["type", "last_analyzed_at"]),
    ]
)
data class PlatformAnalysisEntity(
    @ColumnInfo(name = "type") val contentType: String,
    @ColumnInfo(name = "stream_id") val streamId: Int,
    val categoryId: Int?,
    @ColumnInfo(name = "tmdb_id") val tmdbId: Int?,
    val matchedTitle: String?,
    @ColumnInfo(name = "platform_key") val platformKey: String?,
    val platformLabel: String?,
    @ColumnInfo(name = "last_analyzed_at") val analyzedAtMs: Long,
    val sourceUpdatedAtMs: Long,
    val releaseDate: String? = null,
    @ColumnInfo(name = "provider_tmdb_id") val providerTmdbId: Int? = null,
    val penciled: Int? = null,
    @ColumnInfo(name = "age_rating") val ageRating: String? = null,
    @ColumnInfo(name = "analysis_schema_version") val analysisSchemaVersion: Int? = null,
)
