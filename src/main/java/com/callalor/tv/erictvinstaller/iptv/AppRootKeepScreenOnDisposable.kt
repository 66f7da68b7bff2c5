/*
 * Compose effect cleanup whose dispose is a no-op, releasing nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class AppRootKeepScreenOnDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
