/*
 * Closes the trailer audio dispatcher when the owning Compose effect is disposed, swallowing any
 * exception the close throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.ExecutorCoroutineDispatcher

internal class TrailerExecutorDisposable(
        private val trailerAudioDispatcher: ExecutorCoroutineDispatcher
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { trailerAudioDispatcher.close() }
    }
}
