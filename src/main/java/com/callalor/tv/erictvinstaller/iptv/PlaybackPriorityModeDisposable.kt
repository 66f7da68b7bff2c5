/*
 * Clears the global any-playback-active flag when the Compose effect is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

class PlaybackPriorityModeDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        PlaybackPriorityMode.setAnyPlaybackActive(false)
    }
}
