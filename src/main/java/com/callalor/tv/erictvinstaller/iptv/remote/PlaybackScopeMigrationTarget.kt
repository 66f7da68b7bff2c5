/*
 * Pairs a database scope string with its remote scope string.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class PlaybackScopeMigrationTarget(
    val databaseScope: String,
    val remoteScope: String,
)
