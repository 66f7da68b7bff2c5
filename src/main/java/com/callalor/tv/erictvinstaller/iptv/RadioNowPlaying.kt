/*
 * Describes the radio stream now playing; the EPG channel and category default to null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class RadioNowPlaying(
    val streamId: Int,
    val name: String,
    val url: String,
    val logoUrl: String?,
    val epgChannelId: String? = null,
    val categoryId: Int? = null
)
