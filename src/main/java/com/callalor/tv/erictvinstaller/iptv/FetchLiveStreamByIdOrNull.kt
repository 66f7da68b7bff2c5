package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Variante safe-call de fetchLiveStreamById.
 * Retourne null si l'entité est absente OU si une exception est levée en base.
 */
private suspend fun fetchLiveStreamByIdOrNull(catalogDao: IptvDao, streamId: Int): StreamEntity? =
    runCatching { catalogDao.getStreamById("LIVE", streamId) }.getOrNull()
