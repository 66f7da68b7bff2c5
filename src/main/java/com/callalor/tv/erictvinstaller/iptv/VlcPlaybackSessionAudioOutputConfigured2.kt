/*
 * Exposes setAudioDigitalOutputEnabled as a (Boolean) -> Boolean function and returns the player's
 * result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class VlcPlaybackSessionAudioOutputConfigured2(
    private val receiver: SubtitleAwareMediaPlayer,
) : (Boolean) -> Boolean {
    override fun invoke(enabled: Boolean): Boolean = receiver.setAudioDigitalOutputEnabled(enabled)
}
