/*
 * Describes one saved replay favorite; only key is required, and the other fields default to empty
 * or zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ReplayFavoriteItem(
    val key: String,
    val channelId: String = "",
    val title: String = "",
    val startMs: Long = 0L,
    val stopMs: Long = 0L,
    val addedAtMs: Long = 0L
)
