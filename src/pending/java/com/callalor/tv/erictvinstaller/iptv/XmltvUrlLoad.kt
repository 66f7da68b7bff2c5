/*
 * Wraps loadFromUrlAndPersist for one playlist, url and ua as a suspending function of a
 * CoroutineScope.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class XmltvUrlLoad(
    private val actions: AppRootAccountSyncActions,
    private val playlistId: String,
    private val url: String,
    private val ua: String,
    private val onProgress: (String, Long, Long) -> Unit
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is unused; the store's Boolean result is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = actions.xmlEpgStore.loadFromUrlAndPersist(
        playlistId,
        url,
        ua,
        onProgress
    )
}
