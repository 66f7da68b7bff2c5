/*
 * Fetches one catalog stream by id through the DAO, passing the fixed "LIVE" type string.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun loadLiveStream(catalogDao: IptvDao, liveId: Int): StreamEntity? {
    return catalogDao.getStreamById(
        "LIVE",
        liveId
    )
}
