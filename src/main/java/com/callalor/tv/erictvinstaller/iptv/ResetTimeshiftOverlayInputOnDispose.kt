package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult qui réinitialise l'état de saisie de l'overlay timeshift. */
internal class ResetTimeshiftOverlayInputOnDispose(
    private val onTimeshiftOverlayInputStateChanged: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // Reports the overlay input as inactive once the effect leaves composition.
        onTimeshiftOverlayInputStateChanged?.invoke(false)
    }
}
