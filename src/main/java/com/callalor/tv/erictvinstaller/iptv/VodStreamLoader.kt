/*
 * Fetches one catalog stream by id through the DAO, passing the fixed "VOD" type string.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun loadVodStream(catalogDao: IptvDao, vodId: Int): StreamEntity? {
    return catalogDao.getStreamById(
        "VOD",
        vodId
    )
}
