/*
 * Cancels the wrapped OkHttp call whenever invoked, ignoring the given cause.
 */
package com.callalor.tv.erictvinstaller.iptv

import okhttp3.Call

private class CancelCallOnCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
