/*
 * Pairs an HTTP status code with its optional JSON body text.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AiJsonResponse(
    val code: Int,
    val body: String?,
) {
    /**
     * Only codes 200 through 299 count as success, so 204 passes and 302 fails.
     */
    val isSuccessful: Boolean
        get() = code in 200..299
}
