package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Récupère un flux live depuis le catalogue local par son identifiant.
 * Retourne null si aucune correspondance n'existe.
 */
internal suspend fun fetchLiveStreamById(catalogDao: IptvDao, streamId: Int): StreamEntity? =
    catalogDao.getStreamById("LIVE", streamId)
