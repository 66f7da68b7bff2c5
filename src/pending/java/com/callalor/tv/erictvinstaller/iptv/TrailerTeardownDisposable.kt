/*
 * On disposal, passes this effect's teardown signal to unregisterInlineTrailerTeardownSignal; the
 * signal itself is not completed here.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CompletableDeferred

internal class TrailerTeardownDisposable(
        private val teardownSignal: CompletableDeferred<Unit>
) : DisposableEffectResult {
    override fun dispose() {
        unregisterInlineTrailerTeardownSignal(teardownSignal)
    }
}
