/*
 * Holds the start position and whether to play only the current version.
 */
package com.callalor.tv.erictvinstaller.iptv

data class MoviePlaybackLaunchDecision(
    val startPositionMs: Long,
    val useCurrentVersionOnly: Boolean
)
