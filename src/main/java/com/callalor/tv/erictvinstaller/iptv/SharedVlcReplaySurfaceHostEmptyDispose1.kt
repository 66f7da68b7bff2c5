/*
 * A disposal result that does nothing when its effect leaves composition.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcReplaySurfaceHostEmptyDispose1 : DisposableEffectResult {
    override fun dispose() = Unit
}
