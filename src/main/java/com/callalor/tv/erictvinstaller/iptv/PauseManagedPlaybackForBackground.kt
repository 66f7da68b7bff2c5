/*
 * Wraps session.detach() as a suspend call and silently discards any exception it throws.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PauseManagedPlaybackForBackground(
    private val session: VlcPlaybackSession
) {
    suspend operator fun invoke() {
        runCatching {
            session.detach()
        }
    }
}
