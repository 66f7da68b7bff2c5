/*
 * Four confidence levels, with ordinals rising from NONE (0) to HIGH (3).
 */
package com.callalor.tv.erictvinstaller.iptv

enum class TmdbResolveConfidence {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
}
