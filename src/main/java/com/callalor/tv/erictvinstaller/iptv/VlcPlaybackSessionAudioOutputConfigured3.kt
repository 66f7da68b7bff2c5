/*
 * Adapts setAudioOutputDevice to a (String) -> Boolean function and passes the device string
 * through.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class VlcPlaybackSessionAudioOutputConfigured3(
    private val receiver: SubtitleAwareMediaPlayer,
) : (String) -> Boolean {
    override fun invoke(device: String): Boolean = receiver.setAudioOutputDevice(device)
}
