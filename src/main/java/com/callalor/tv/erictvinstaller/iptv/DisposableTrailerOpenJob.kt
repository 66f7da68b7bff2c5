/*
 * Compose dispose hook: cancels the trailer job in the shared one-slot array, empties the slot,
 * then cancels TrailerWaitState.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.Job

internal class DisposableTrailerOpenJob(
    private val trailerOpenJob: Array<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        trailerOpenJob[0]?.cancel()
        trailerOpenJob[0] = null
        TrailerWaitState.cancel()
    }
}
