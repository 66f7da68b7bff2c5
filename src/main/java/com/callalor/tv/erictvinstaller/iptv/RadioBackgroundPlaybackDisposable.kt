/*
 * Ends a radio session when its Compose effect is disposed, using a scope that outlives the
 * composition.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch

internal class RadioBackgroundPlaybackDisposable(
    private val session: VlcPlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        // Tear the session down off the main thread.
        com.callalor.tv.erictvinstaller.iptv.AppLongRunningActionScope.scope.launch(
            com.callalor.tv.erictvinstaller.iptv.VlcTeardownDispatcher.io,
        ) {
            // The listener is cleared first, and release still runs even if clearing it throws.
            runCatching { session.setEventListener(null) }
            runCatching { session.release() }
        }
    }
}
