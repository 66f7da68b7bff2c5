package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult qui retire le callback d'abandon après blocage natif de la session. */
internal class ClearAbandonedHangCallback(private val session: VlcPlaybackSession) : DisposableEffectResult {
    override fun dispose() {
        // Drops the session's reference to the callback once the effect leaves composition.
        session.onAbandonedAfterNativeHang = null
    }
}
