/*
 * Cancels the wrapped coroutine scope, and every child job in it, when the Compose disposable
 * effect is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class ScopeCancelDisposable(
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        scope.cancel()
    }
}
