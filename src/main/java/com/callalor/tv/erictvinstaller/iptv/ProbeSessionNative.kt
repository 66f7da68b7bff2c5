/*
 * Calls probeNativeForUi(false) and turns any thrown exception into a failed Result.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun probeSessionNative(session: VlcPlaybackSession): Result<Unit> =
    runCatching { session.probeNativeForUi(false) }
