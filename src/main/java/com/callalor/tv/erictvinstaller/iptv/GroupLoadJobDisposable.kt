/*
 * Compose disposal hook that cancels the group-load job held in the state. The job is read at
 * dispose time, and a null job is skipped.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Job

private class GroupLoadJobDisposable(
    private val groupLoadJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        val job by groupLoadJobDelegate
        job?.cancel()
    }
}
