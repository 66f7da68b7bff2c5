/*
 * Each row carries an optional day label and an optional history entry, both null by default.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class PlayerLiveHistoryRow(
    val dayLabel: String? = null,
    val entry: PlayerLiveHistoryEntry? = null,
)
