/*
 * Tells the owner to hide playback controls when the effect is disposed, but only for direct live
 * playback outside mini mode.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult qui masque les contrôles en direct hors mini-mode. */
internal class HideControlsOnDispose(
    private val isDirectLiveContext: Boolean,
    private val isInMiniMode: Boolean,
    private val onControlsVisibleChanged: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null callback makes disposal do nothing.
        if (isDirectLiveContext && !isInMiniMode) onControlsVisibleChanged?.invoke(false)
    }
}
