/*
 * Stores start mode, channel id and name, with millisecond update time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvStartPageState(
    val mode: String = "",
    val channelId: String = "",
    val channelName: String = "",
    val updatedAtMs: Long = 0L,
)
