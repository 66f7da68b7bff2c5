/*
 * Exposes the player's setAudioOutput as a (String) -> Boolean function and returns its result
 * unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class VlcPlaybackSessionAudioOutputConfigured1(
    private val receiver: SubtitleAwareMediaPlayer,
) : (String) -> Boolean {
    override fun invoke(outputName: String): Boolean = receiver.setAudioOutput(outputName)
}
