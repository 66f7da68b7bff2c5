/*
 * Detaches the given session, discarding any exception the detach throws.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun sharedLivePlaybackDetach(session: VlcPlaybackSession) {
    runCatching { session.detach() }
}
