/*
 * Records whether UHD playback is supported, unsupported, or not yet determined (UNKNOWN).
 */
package com.callalor.tv.erictvinstaller.iptv

enum class UhdPlaybackSupport {
    SUPPORTED,
    UNSUPPORTED,
    UNKNOWN
}
