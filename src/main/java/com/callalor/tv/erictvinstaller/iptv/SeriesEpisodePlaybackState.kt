package com.callalor.tv.erictvinstaller.iptv

/**
 * Visible only in this file. Ms fields hold milliseconds.
 */
private data class SeriesEpisodePlaybackState(
    val progress: Float,
    val positionMs: Long,
    val durationMs: Long,
    val startPositionMs: Long,
    val canResume: Boolean,
    val isWatched: Boolean
)
