package com.callalor.tv.erictvinstaller.iptv.db

/** Row de résultat de recherche de streams indexés (projection allégée). */
internal data class IndexedStreamSearchRow(
    val streamId: Int,
    val name: String,
    val matchText: String,
    val normKey: String,
    val tokens: String,
    val year: String?,
    val icon: String?,
    val containerExtension: String?,
)
