/*
 * Tears down a playback session on disposal. The session stops at once on the calling thread.
 * Listener removal, release and a bounded wait then run on an IO coroutine, and the teardown
 * signal completes last.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class SessionTeardownDisposable(
    private val scope: androidx.compose.runtime.DisposableEffectScope,
    private val session: VlcPlaybackSession,
    private val teardownSignal: CompletableDeferred<Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { session.stop() }
        // Release runs on the app-wide scope so it outlives the composition.
        AppLongRunningActionScope.scope.launch(Dispatchers.IO) {
            runCatching { session.setEventListener(null) }
            runCatching { session.release() }
            runCatching {
                // Waits at most 1500 ms, converted to nanoseconds, and any exception is swallowed
                // so the signal still completes.
                session.awaitTeardownCompletion(TimeUnit.MILLISECONDS.toNanos(1500L))
            }
            teardownSignal.complete(Unit)
        }
    }
}
