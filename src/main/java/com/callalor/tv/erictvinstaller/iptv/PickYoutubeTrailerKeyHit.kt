/*
 * Holds one trailer's type, official flag, key, language and name.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class PickYoutubeTrailerKeyHit(
    val type: String,
    val official: Boolean,
    val key: String,
    val lang: String,
    val name: String,
)
