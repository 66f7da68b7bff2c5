/*
 * The three initial audio output setups that configureInitialVlcAudioOutput applies.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class VlcInitialAudioOutputMode {
    DEFAULT,
    STEREO,
    PASSTHROUGH_AUTO,
}
