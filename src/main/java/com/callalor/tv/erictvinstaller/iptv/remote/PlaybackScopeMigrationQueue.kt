/*
 * Tracks pending and completed playback scope migration targets under one remote identity string.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class PlaybackScopeMigrationQueue(
    val remoteIdentity: String = "",
    val pending: List<PlaybackScopeMigrationTarget> = emptyList(),
    val completed: Set<PlaybackScopeMigrationTarget> = emptySet(),
)
