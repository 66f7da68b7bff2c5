/*
 * Wraps the policy's pendingAfterRelease so it can be passed as an (Int) -> Int function.
 */
package com.callalor.tv.erictvinstaller.iptv

private class VlcPlaybackSessionReleaseTeardownPending(
    private val receiver: VlcSurfaceDisposePolicy,
) : (Int) -> Int {
    override fun invoke(token: Int): Int = receiver.pendingAfterRelease(token)
}
