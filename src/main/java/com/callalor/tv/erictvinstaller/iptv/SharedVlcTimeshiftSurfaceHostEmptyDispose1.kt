package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcTimeshiftSurfaceHostEmptyDispose1 : DisposableEffectResult {
    /**
     * Nothing to release when this timeshift effect is disposed.
     */
    override fun dispose() = Unit
}
