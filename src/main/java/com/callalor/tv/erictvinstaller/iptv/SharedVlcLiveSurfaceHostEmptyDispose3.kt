/*
 * A disposal result that does nothing when its effect is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcLiveSurfaceHostEmptyDispose3 : DisposableEffectResult {
    override fun dispose() = Unit
}
