package com.callalor.tv.erictvinstaller.iptv

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Rétablit [Window.dimAmount] (assombrissement du fond par la boîte de dialogue) à la sortie du dialogue.
 */
internal class AudioSyncWindowDimRestore(
    private val window: Window?,
    private val previousDimAmount: Float?,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * Restores only when both the window and the earlier dim value were captured. A failure while
     * setting it is swallowed, so dispose never throws.
     */
    override fun dispose() {
        if (window != null && previousDimAmount != null) {
            runCatching { window.dimAmount = previousDimAmount }
        }
    }
}
