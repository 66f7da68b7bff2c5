/*
 * Detaches a playback session and ignores any exception the detach throws.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun detachSession(session: VlcPlaybackSession) {
    runCatching { session.detach() }
}
