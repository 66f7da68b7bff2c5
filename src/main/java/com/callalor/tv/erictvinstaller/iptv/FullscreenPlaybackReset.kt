/*
 * Compose disposal hook that clears PlaybackActivityGate's fullscreen playback flag when its
 * effect leaves composition.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

class FullscreenPlaybackReset : DisposableEffectResult {
    override fun dispose() {
        PlaybackActivityGate.fullscreenPlaybackActive = false
    }
}
