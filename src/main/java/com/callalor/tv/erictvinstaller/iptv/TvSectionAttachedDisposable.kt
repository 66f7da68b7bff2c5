/*
 * Compose disposal result that sets the shared TV-section attached flag back to false when its
 * effect is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TvSectionAttachedDisposable(
    private val tvSectionAttachedState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        tvSectionAttachedState.value = false
    }
}
