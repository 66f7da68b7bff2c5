package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class XmltvDiskCheck(
    private val actions: AppRootAccountSyncActions,
    private val playlistId: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is not used. The result is exactly what reloadFromDisk reports for this playlistId.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = actions.xmlEpgStore.reloadFromDisk(playlistId)
}
