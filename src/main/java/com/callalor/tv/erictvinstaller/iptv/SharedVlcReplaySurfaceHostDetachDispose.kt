/*
 * Prepares the session for surface disposal only while the captured generation still equals the
 * current attach generation.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SharedVlcReplaySurfaceHostDetachDispose(
    private val generation: Int,
    private val session: VlcPlaybackSession,
    private val attachGeneration: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        // When the generations differ, disposal is skipped, and any exception from prepare
        // propagates out of dispose.
        if (attachGeneration.value == generation) {
            session.prepareForSurfaceDispose(reason = "replay_surface_host_dispose")
        }
    }
}
