/*
 * When a Compose effect is disposed and a reset was wanted, resets the live window display mode.
 * It reads the reset reason at dispose time, so the latest value is used.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class FrameRateResetDisposer(
    private val wanted: Boolean,
    private val activityContext: Context,
    private val currentResetReason: State<String>
) : DisposableEffectResult {
    override fun dispose() {
        if (wanted) LiveWindowDisplayMode.reset(activityContext, currentResetReason.value)
    }
}
