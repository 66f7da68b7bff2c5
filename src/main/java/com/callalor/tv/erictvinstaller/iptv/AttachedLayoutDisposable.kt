/*
 * Clears the shared attached-layout state and readies the playback session for surface loss when
 * the surrounding disposable effect is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class AttachedLayoutDisposable(
    private val scope: androidx.compose.runtime.DisposableEffectScope,
    private val attachedLayout: MutableState<Any?>,
    private val session: VlcPlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        attachedLayout.value = null
        // runCatching keeps a failing session call from escaping dispose, after the layout state
        // has already been cleared.
        runCatching { session.prepareForSurfaceDispose("trailer_inline_surface_dispose") }
    }
}
