/*
 * Receives query rows, mapping the aliased columns streamId and streamIcon onto id and icon.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import androidx.room.ColumnInfo

data class StreamMatchRow(
    @ColumnInfo(name = "streamId") val id: Int,
    val name: String,
    @ColumnInfo(name = "streamIcon") val icon: String?,
    val containerExtension: String?,
    val year: String?,
    val tmdbId: Int? = null,
)
