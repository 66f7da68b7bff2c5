/*
 * Watched and unwatched keys mapped to recency values, plus the update time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class WatchedSyncState(
    val watchedKeys: Map<String, Long> = emptyMap(),
    val unwatchedKeys: Map<String, Long> = emptyMap(),
    val updatedAtMs: Long = 0L,
)
