/*
 * Stops the session and discards any exception that stop() throws.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun stopSessionQuietly(session: VlcPlaybackSession) {
    runCatching { session.stop() }
}
