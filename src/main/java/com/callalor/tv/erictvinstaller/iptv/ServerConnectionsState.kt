/*
 * Immutable snapshot of connection counts and a timestamp; error, openElsewhere and othersPlaying
 * are optional.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ServerConnectionsState(
    val activeCons: Int,
    val maxConnections: Int,
    val updatedAtMs: Long,
    val error: String? = null,
    val openElsewhere: Boolean = false,
    val othersPlaying: Int = 0,
)
