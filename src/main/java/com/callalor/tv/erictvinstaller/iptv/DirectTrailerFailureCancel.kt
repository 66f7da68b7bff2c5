/*
 * Cancels the wrapped OkHttp call when invoked and ignores the Throwable it is given.
 */
package com.callalor.tv.erictvinstaller.iptv

import okhttp3.Call

private class DirectTrailerFailureCancel(private val call: Call) : Function1<Throwable?, Unit> {
    override fun invoke(p1: Throwable?) {
        call.cancel()
    }
}
