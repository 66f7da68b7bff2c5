/*
 * Responses chosen by PlaybackSafeMemoryPolicy, ranging from NONE to EMERGENCY.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PlaybackSafeMemoryDecision {
    NONE,
    OBSERVE,
    PROGRESSIVE,
    EMERGENCY
}
