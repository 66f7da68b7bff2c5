/*
 * Defines three fixed playback profile constants: DEFAULT, LOW_HEAP_VOD and UHD_4K.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class VlcPlaybackProfile {
    DEFAULT,
    LOW_HEAP_VOD,
    UHD_4K,
}
