/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine, resuming it with the HTTP status
 * code or with null when the call fails with an IOException.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DirectTrailerFailureCallback(
    private val continuation: CancellableContinuation<Int?>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips a continuation that was already cancelled or resumed, because
        // resuming it again would throw.
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the code is read.
        val code = response.use { it.code }
        if (continuation.isActive) continuation.resume(code)
    }
}
