/*
 * Fetches a single stream entity by id through the catalog DAO, always passing the LIVE content
 * type.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class StreamByIdLoader(
    private val actions: AppRootLiveRestoreEffectsActions
) {
    suspend fun loadStream(streamId: Int): StreamEntity? =
        actions.catalogDao.getStreamById("LIVE", streamId)
}
