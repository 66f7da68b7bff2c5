/*
 * Stores one certification per type and stream_id pair in the age_rating table, with an index on
 * type plus analyzedAtMs.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "age_rating", primaryKeys = ["type", "stream_id"], indices = [Index(value = ["type", "analyzedAtMs"])])
data class AgeRatingEntity(@ColumnInfo(name = "type") val contentType: String, @ColumnInfo(name = "stream_id") val streamId: Int, val tmdbId: Int?, val certification: String, val analyzedAtMs: Long)
