/*
 * Detaches the event listener, then releases the session only if the caller owns it.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun releaseSession(
    session: VlcPlaybackSession,
    ownsSessionAtDispose: Boolean,
) {
    // A failure here is swallowed, so release is still attempted.
    runCatching { session.setEventListener(null) }
    if (ownsSessionAtDispose) {
        runCatching { session.release() }
    }
}
