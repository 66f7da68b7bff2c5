/*
 * One playable stream, with an optional MIME hint and label, a live flag, and request headers.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlaybackSource(
    val url: String,
    val mimeTypeHint: String? = null,
    val isLive: Boolean = false,
    val label: String? = null,
    val requestHeaders: Map<String, String> = emptyMap()
)
