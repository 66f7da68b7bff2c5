package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcTimeshiftSurfaceHostEmptyDispose2 : DisposableEffectResult {
    /**
     * No-op dispose; this timeshift effect holds nothing to undo.
     */
    override fun dispose() = Unit
}
