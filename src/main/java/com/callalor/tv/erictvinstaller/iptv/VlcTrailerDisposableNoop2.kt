/*
 * Empty disposal result: dispose returns without releasing anything at all.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

internal class VlcTrailerDisposableNoop2 : DisposableEffectResult {
    override fun dispose() = Unit
}
