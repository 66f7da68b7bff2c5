/*
 * Disposal result that calls unbind on the wrapped CinematicPrimaryActionFocus whenever the effect
 * is disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

internal class CinematicPrimaryActionFocusDisposable(
    private val focus: CinematicPrimaryActionFocus
) : DisposableEffectResult {
    override fun dispose() = focus.unbind()
}
