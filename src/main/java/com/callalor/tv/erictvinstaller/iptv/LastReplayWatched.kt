/*
 * Holds one replay's key, channel, title, start and stop times, and when it was watched.
 */
package com.callalor.tv.erictvinstaller.iptv

data class LastReplayWatched(
    val key: String,
    val channelId: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val watchedAtMs: Long
)
