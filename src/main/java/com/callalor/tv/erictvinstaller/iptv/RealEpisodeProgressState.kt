/*
 * Holds the snapshot the progress reducer carries between samples for one session key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class RealEpisodeProgressState(
    val sessionKey: String? = null,
    val lastPositionMs: Long? = null,
    val lastElapsedMs: Long? = null,
    val verifiedMs: Long = 0L,
    val completed: Boolean = false,
)
