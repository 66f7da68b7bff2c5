/*
 * Fetches one catalog stream by id through the DAO, passing the fixed "RADIO" type string.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun loadRadioStream(catalogDao: IptvDao, radioId: Int): StreamEntity? {
    return catalogDao.getStreamById(
        "RADIO",
        radioId
    )
}
