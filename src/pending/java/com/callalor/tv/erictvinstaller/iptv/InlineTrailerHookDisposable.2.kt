/*
 * On disposal, clears the shared inlineTrailerPreExitHook only while it still holds this same
 * hook, leaving any other hook in place.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

internal class InlineTrailerHookDisposable(
        private val hook: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        hook?.let { inlineTrailerPreExitHook.compareAndSet(it, null) }
    }
}
