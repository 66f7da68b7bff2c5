/*
 * Groups key-to-Long maps for favorites, playback entries and series ids, with an update time; all
 * default to empty or zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class UserDataTombstones(
    val favoriteKeys: Map<String, Long> = emptyMap(),
    val playbackKeys: Map<String, Long> = emptyMap(),
    val playbackSeriesIds: Map<String, Long> = emptyMap(),
    val updatedAtMs: Long = 0L,
)
