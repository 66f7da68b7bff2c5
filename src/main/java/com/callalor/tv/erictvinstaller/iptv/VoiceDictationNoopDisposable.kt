/*
 * Compose effect disposal result whose dispose call does nothing at all.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class VoiceDictationNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
