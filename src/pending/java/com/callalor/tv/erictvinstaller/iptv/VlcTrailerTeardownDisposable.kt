/*
 * On disposal, stops the session at once and swallows any failure. It then launches a
 * VlcTrailerTeardownBlock on the app's long-running scope with the teardown I/O dispatcher,
 * passing it the teardown signal and the session.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

internal class VlcTrailerTeardownDisposable(
    private val scope: DisposableEffectScope,
    private val session: VlcPlaybackSession,
    private val teardownSignal: CompletableDeferred<Unit>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { session.stop() }
        AppLongRunningActionScope.scope.launch(
            context = VlcTeardownDispatcher.io,
            block = VlcTrailerTeardownBlock(teardownSignal, session)
        )
    }
}
