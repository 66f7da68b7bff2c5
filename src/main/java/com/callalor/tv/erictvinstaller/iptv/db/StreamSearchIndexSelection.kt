package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Pairs a search index table name with its generation, which may be null.
 */
internal data class StreamSearchIndexSelection(
    val table: String,
    val generation: Long?
)
