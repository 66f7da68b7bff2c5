package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class XmltvForegroundDiskCheck(
    private val actions: AppRootAccountSyncActions,
    private val playlistId: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is ignored. This returns reloadFromDisk's result for the playlist unchanged, with
     * the same body as XmltvDiskCheck.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = actions.xmlEpgStore.reloadFromDisk(playlistId)
}
