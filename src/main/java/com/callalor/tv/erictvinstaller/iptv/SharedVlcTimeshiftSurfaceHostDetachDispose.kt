/*
 * Prepares the session for surface disposal when the captured generation still matches the current
 * attach generation, and ignores any failure from that call.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SharedVlcTimeshiftSurfaceHostDetachDispose(
    private val generation: Int,
    private val session: VlcPlaybackSession,
    private val attachGeneration: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        // On a mismatch nothing happens, so the session is left untouched by this disposal.
        if (attachGeneration.value == generation) {
            runCatching {
                session.prepareForSurfaceDispose(reason = "timeshift_surface_host_dispose")
            }
        }
    }
}
