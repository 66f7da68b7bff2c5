/*
 * Cleans up when a disposable effect is disposed: cancels the trailer-open job held in the
 * one-slot array and resets trailer waiting state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

private class TrailerOpenJobDisposable(
    private val trailerOpenJob: Array<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        trailerOpenJob[0]?.cancel()
        trailerOpenJob[0] = null
        TrailerWaitState.cancel()
    }
}
