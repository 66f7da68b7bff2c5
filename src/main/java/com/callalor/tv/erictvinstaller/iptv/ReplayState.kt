/*
 * Holds the replay favorites, the last watched item and an update timestamp.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ReplayState(
    val favorites: List<ReplayFavoriteItem> = emptyList(),
    val lastWatched: ReplayFavoriteItem? = null,
    val updatedAtMs: Long = 0L,
)
