/*
 * A disposal result whose dispose call performs no work at all.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcLiveSurfaceHostEmptyDispose2 : DisposableEffectResult {
    override fun dispose() = Unit
}
