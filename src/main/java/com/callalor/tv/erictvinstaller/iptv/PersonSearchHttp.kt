/*
 * Suspends until an OkHttp call finishes and returns its JSON body as a string, read with the
 * maxBytes limit. Cancelling the coroutine cancels the call. Every failure path resumes with an
 * exception, and the continuation is resumed only while it is still active.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitPersonJson(maxBytes: Long): String = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    try {
        enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    Result.success(response.use {
                        // This non-local return leaves onResponse, but use still closes the
                        // response.
                        if (!continuation.isActive) return
                        if (!response.isSuccessful) throw IOException("Person response unavailable (HTTP ${response.code})")
                        // A null result from readJsonBody is turned into an IOException.
                        AiHttpSafety.readJsonBody(response.body, maxBytes)
                            ?: throw IOException("Person JSON response is missing, invalid or too large")
                    })
                } catch (e: Exception) {
                    Result.failure(e)
                }
                if (continuation.isActive) continuation.resumeWith(result)
            }
        })
    } catch (e: Exception) {
        // enqueue can throw at once, for example when the call was already executed. That error is
        // passed to the caller in the same way.
        if (continuation.isActive) continuation.resumeWithException(e)
    }
}
