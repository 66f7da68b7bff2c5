/*
 * Private pairing of a playlist id with an optional artwork scope key.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class ActiveTmdbContext(
    val playlistId: String,
    val artworkScopeKey: String?,
)
