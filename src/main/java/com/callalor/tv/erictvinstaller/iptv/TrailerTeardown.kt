/*
 * Detaches the event listener and releases the session, ignoring errors from either, then always
 * completes the teardown signal.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CompletableDeferred

internal fun teardownTrailerSession(
        teardownSignal: CompletableDeferred<Unit>,
        session: VlcPlaybackSession,
) {
    runCatching { session.setEventListener(null) }
    runCatching { session.release() }
    teardownSignal.complete(Unit)
}
