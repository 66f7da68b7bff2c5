/*
 * Turns 503 and 421 responses into an IOException, so callers see a failed call instead of a
 * response; every other code passes through unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class DirectTrailerFailureInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // 503 and 421 mean the server refused the follow-up request.
        if (response.code == 503 || response.code == 421) {
            // Closed before throwing because the caller never receives this response and cannot
            // close it.
            response.close()
            throw IOException("FOLLOW_UP_REFUSED")
        }
        return response
    }
}
