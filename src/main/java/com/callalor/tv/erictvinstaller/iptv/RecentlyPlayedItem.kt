/*
 * One recently played id with its play time in epoch milliseconds.
 */
package com.callalor.tv.erictvinstaller.iptv

data class RecentlyPlayedItem(
    val id: Int,
    val playedAtMs: Long
)
