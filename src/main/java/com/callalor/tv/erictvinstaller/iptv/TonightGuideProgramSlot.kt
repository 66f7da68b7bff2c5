package com.callalor.tv.erictvinstaller.iptv

/**
 * Slot minimal de programme.
 * [endMs] null si fin inconnue.
 */
data class TonightGuideProgramSlot(
    val startMs: Long,
    val endMs: Long?,
    val isMajor: Boolean,
    val principalRank: Int? = null
)
