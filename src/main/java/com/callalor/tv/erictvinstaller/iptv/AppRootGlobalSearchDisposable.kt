/*
 * Compose effect cleanup that, when disposed, resets both the global-search loading flag and the
 * TMDB loading flag to false through their callbacks.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class AppRootGlobalSearchDisposable(
    private val onGlobalSearchLoadingChange: (Boolean) -> Unit,
    private val onGlobalSearchTmdbLoadingChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onGlobalSearchLoadingChange(false)
        onGlobalSearchTmdbLoadingChange(false)
    }
}
