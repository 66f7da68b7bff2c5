/*
 * Holds the episode id to launch and its start position in milliseconds.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SeriesPlaybackLaunchDecision(
    val episodeId: Int,
    val startPositionMs: Long
)
