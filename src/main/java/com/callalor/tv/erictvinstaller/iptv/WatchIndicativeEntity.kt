package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * A DAO exception is swallowed and yields null, the same as a missing stream.
 */
internal suspend fun watchIndicativeEntity(catalogDao: IptvDao, streamId: Int): StreamEntity? =
    runCatching { catalogDao.getStreamById("LIVE", streamId) }.getOrNull()

/** The entity of the replay's primary channel; null as for [watchIndicativeEntity]. */
internal suspend fun replayIndicativeEntity(catalogDao: IptvDao, primary: SportsResultsChannelChoice): StreamEntity? =
    watchIndicativeEntity(catalogDao, primary.streamId)
