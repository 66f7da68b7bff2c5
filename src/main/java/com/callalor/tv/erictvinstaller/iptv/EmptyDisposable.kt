package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult sans action à la fermeture. */
internal class EmptyDisposable : DisposableEffectResult {
    /**
     * Disposal does nothing, the same behaviour as NoOpDisposable.
     */
    override fun dispose() = Unit
}
