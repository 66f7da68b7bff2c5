/*
 * Disposal result with nothing to release: dispose does nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

internal class VlcTrailerDisposableNoop1 : DisposableEffectResult {
    override fun dispose() = Unit
}
