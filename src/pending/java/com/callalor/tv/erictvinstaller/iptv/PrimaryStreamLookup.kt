package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.coroutines.cancellation.CancellationException

/**
 * Searches only LIVE entries; any thrown failure other than cancellation returns null, the same as a missing row.
 */
private suspend fun findPrimaryStream(
    catalogDao: IptvDao,
    primary: SportsResultsChannelChoice,
): StreamEntity? {
    return try {
        catalogDao.getStreamById(
            contentType = "LIVE",
            streamId = primary.streamId,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}
