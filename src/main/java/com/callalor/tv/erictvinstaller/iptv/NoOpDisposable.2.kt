package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult sans action à la fermeture. */
internal class NoOpDisposable : DisposableEffectResult {
    /**
     * Returned when the effect has nothing to undo on disposal.
     */
    override fun dispose() = Unit
}
