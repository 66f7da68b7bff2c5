package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Carries a subset of StreamEntity's fields; tmdbId defaults to null when omitted.
 */
data class StreamMatchRow(
    val id: Int,
    val name: String,
    val icon: String?,
    val containerExtension: String?,
    val year: String?,
    val tmdbId: Int? = null,
)
