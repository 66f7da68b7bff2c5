/*
 * Bridges an OkHttp asynchronous callback into a suspended coroutine: a successful response
 * resumes the continuation with the body text, while network failures, non-2xx status codes or
 * body-read errors resume it with the exception instead.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class HtmlCallback(private val continuation: CancellableContinuation<String>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Skipped once the continuation is no longer active.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            try {
                // A non-2xx status becomes an IllegalStateException carrying the code, which the
                // catch below passes to the continuation.
                if (!it.isSuccessful) error("HTTP ${it.code}")
                val html = it.body?.string().orEmpty()
                if (continuation.isActive) continuation.resume(html)
            } catch (t: Throwable) {
                if (continuation.isActive) continuation.resumeWithException(t)
            }
        }
    }
}
