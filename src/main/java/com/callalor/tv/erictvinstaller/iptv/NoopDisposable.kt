/*
 * Disposal result that does nothing, for effects with no cleanup to run.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
