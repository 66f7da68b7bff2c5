/*
 * Fetches one catalog stream by id through the DAO, passing the fixed "SERIES" type string,
 * nullable result.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun loadSeriesStream(catalogDao: IptvDao, seriesId: Int): StreamEntity? {
    return catalogDao.getStreamById(
        "SERIES",
        seriesId
    )
}
