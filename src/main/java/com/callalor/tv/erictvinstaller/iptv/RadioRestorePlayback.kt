/*
 * Carries the same stream fields as the now-playing record, but every field must be passed.
 */
package com.callalor.tv.erictvinstaller.iptv

data class RadioRestorePlayback(
    val streamId: Int,
    val name: String,
    val url: String,
    val logoUrl: String?,
    val epgChannelId: String?,
    val categoryId: Int?
)
