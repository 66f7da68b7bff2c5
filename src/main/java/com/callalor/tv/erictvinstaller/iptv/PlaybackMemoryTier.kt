/*
 * Three named memory tiers, carried by PlaybackMemoryProfile.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class PlaybackMemoryTier {
    RELAXED,

    BALANCED,

    AGGRESSIVE,
}
