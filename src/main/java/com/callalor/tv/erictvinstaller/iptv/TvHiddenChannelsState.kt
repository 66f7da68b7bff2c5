/*
 * Hidden channel ids as a set, so duplicates collapse, plus a timestamp.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvHiddenChannelsState(
    val ids: Set<String> = emptySet(),
    val updatedAtMs: Long = 0L,
)
