/*
 * Wraps the store's hasReplayDiskIndex check for one playlist as a suspending function of a
 * CoroutineScope.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class XmltvSearchIndexCheck(
    private val actions: AppRootAccountSyncActions,
    private val playlistId: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = actions.xmlEpgStore.hasReplayDiskIndex(playlistId)
}
