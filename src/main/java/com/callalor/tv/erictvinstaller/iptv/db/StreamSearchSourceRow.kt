package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Holds one stream's id and name, plus nullable year, icon and container extension.
 */
internal data class StreamSearchSourceRow(
    val streamId: Int,
    val name: String,
    val year: String?,
    val icon: String?,
    val containerExtension: String?
)
