/*
 * Forwards playback end by calling the given refresh callback once.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun appRootHandlePlaybackEnded(
    onReplayProgressRefreshTick: () -> Unit,
) {
    onReplayProgressRefreshTick()
}
