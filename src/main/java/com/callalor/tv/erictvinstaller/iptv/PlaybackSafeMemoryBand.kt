/*
 * Levels returned by PlaybackSafeMemoryPolicy.band; UNKNOWN marks an unusable sample.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PlaybackSafeMemoryBand {
    UNKNOWN,
    GREEN,
    ORANGE,
    RED,
    CRITICAL
}
