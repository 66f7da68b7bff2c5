/*
 * Turns an OkHttp callback into a single resumption of a suspended coroutine. The continuation
 * gets the parsed response value, or null when the request fails or the parser throws.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import java.io.IOException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AwaitPlaybackCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val parse: (Response) -> Any?
) : Callback {
    override fun onFailure(call: Call, e: IOException) { continuation.resumeWith(Result.success(null)) }

    override fun onResponse(call: Call, response: Response) {
        continuation.resumeWith(
            Result.success(
                try {
                    // use closes the response after parse returns or throws, so the body is
                    // released on both paths.
                    response.use(parse)
                } catch (_: Throwable) {
                    null
                }
            )
        )
    }
}
