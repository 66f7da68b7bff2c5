/*
 * Snapshot of subtitle choices keyed by string, plus one update time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlayerSubtitleState(
    val choices: Map<String, PlayerSubtitleChoice> = emptyMap(),
    val updatedAtMs: Long = 0L
)
