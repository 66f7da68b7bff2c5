/*
 * Prepares the session for surface disposal and then runs its detach callback, but only while the
 * captured generation still matches the current attach generation.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SharedVlcLiveSurfaceHostDetachDispose(
    private val generation: Int,
    private val session: VlcPlaybackSession,
    private val attachGeneration: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        if (attachGeneration.value == generation) {
            runCatching {
                session.prepareForSurfaceDispose(reason = "shared_live_surface_dispose")
            }
            // This call has its own runCatching, so a failed prepare still lets the callback run.
            runCatching { session.onSharedLiveSurfaceDetached?.invoke() }
        }
    }
}
