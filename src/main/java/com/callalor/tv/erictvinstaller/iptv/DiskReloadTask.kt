/*
 * Reloads the XMLTV EPG store from disk for the active playlist id, which may be null, and returns
 * the store's Boolean result.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class DiskReloadTask(
    private val xmlEpgStore: XmlTvEpgStore,
    private val activePlaylistId: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return xmlEpgStore.reloadFromDisk(activePlaylistId)
    }
}
