package com.callalor.tv.erictvinstaller.iptv.db

/**
 * year is nullable text, the same as in IndexedStreamSearchRow.
 */
data class FavoriteEntity(
    val contentKey: String,
    val contentType: String,
    val contentId: Int,
    val title: String,
    val posterUrl: String?,
    val year: String?,
    val updatedAtMs: Long,
)
