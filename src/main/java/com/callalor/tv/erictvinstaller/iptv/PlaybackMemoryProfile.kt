/*
 * Pairs a memory tier with flags for cache clearing and backdrop shedding.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class PlaybackMemoryProfile(
    val tier: PlaybackMemoryTier,
    val clearContentCaches: Boolean,
    val clearCoilMemoryCache: Boolean,
    val shedHomeBackdropWhileFullscreen: Boolean
)
