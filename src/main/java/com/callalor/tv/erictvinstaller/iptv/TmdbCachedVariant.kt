/*
 * One stream variant with id, name, nullable icon and extension; both year fields and the
 * confirmed and list ids default to null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TmdbCachedVariant(
    val streamId: Int,
    val displayName: String,
    val icon: String?,
    val containerExtension: String?,
    val year: Int? = null,
    val confirmedTmdbId: Int? = null,
    val confirmedYear: Int? = null,
    val listTmdbId: Int? = null
)
