/*
 * Wraps the policy's pendingAfterAbandon as a plain (Int) -> Int function object.
 */
package com.callalor.tv.erictvinstaller.iptv

private class VlcPlaybackSessionAbandonAfterNativeHangIfStuck(
    private val receiver: VlcSurfaceDisposePolicy,
) : (Int) -> Int {
    override fun invoke(token: Int): Int = receiver.pendingAfterAbandon(token)
}
