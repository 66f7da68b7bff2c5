package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per (contentType, streamId). MIGRATION_12_13 must match these columns.
 */
@Entity(tableName = "AgeRatingEntity", primaryKeys = ["contentType", "streamId"], indices = [Index(value = ["contentType", "analyzedAtMs"])])
data class AgeRatingEntity(val contentType: String, val streamId: Int, val tmdbId: Int?, val certification: String, val analyzedAtMs: Long)
