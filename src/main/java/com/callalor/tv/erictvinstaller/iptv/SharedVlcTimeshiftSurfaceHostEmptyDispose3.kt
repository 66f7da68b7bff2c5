package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcTimeshiftSurfaceHostEmptyDispose3 : DisposableEffectResult {
    /**
     * Disposal is a no-op for this timeshift effect.
     */
    override fun dispose() = Unit
}
