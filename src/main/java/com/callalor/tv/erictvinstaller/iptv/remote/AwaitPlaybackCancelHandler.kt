/*
 * Cancels the wrapped OkHttp call whenever the continuation's cancellation handler fires, whatever
 * the cause.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import okhttp3.Call

internal class AwaitPlaybackCancelHandler(
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
