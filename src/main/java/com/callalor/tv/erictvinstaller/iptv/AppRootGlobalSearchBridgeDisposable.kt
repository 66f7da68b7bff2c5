package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/**
 * Résultat de DisposableEffect pour le pont recherche globale : rien à libérer.
 */
class AppRootGlobalSearchBridgeDisposable : DisposableEffectResult {
    /**
     * Nothing is held, so disposing does nothing.
     */
    override fun dispose() {}
}
