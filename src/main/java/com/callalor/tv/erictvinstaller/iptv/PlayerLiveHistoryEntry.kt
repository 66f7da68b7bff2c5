package com.callalor.tv.erictvinstaller.iptv

/**
 * Without playedAtMs, an entry carries 0, the epoch start.
 */
data class PlayerLiveHistoryEntry(
    val id: Int,
    val name: String,
    val logoUrl: String? = null,
    val currentProgramTitle: String? = null,
    /** Date de dernière lecture (epoch ms). */
    val playedAtMs: Long = 0L,
)
