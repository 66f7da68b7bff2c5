/*
 * Zero-argument callable that passes its trailer job holder, close callback and closeRequested
 * state to requestCloseOnce on each invocation.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class RequestCloseOnceReference(
    private val trailerOpenJob: Array<Job?>,
    private val onClose: () -> Unit,
    private val closeRequested: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        requestCloseOnce(
            trailerOpenJob = trailerOpenJob,
            onClose = onClose,
            closeRequested = closeRequested
        )
    }
}
