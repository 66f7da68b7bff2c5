/*
 * On disposal, clears the global pre-exit hook only if it still holds this effect's hook, which
 * leaves a newer hook in place, and unregisters this effect's teardown signal.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CompletableDeferred

private class InlineTrailerHookDisposable(
    private val hook: () -> Unit,
    private val teardownSignal: CompletableDeferred<Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        inlineTrailerPreExitHook.compareAndSet(hook, null)
        unregisterInlineTrailerTeardownSignal(teardownSignal)
    }
}
