/*
 * Reads the VOD-typed catalog stream with the given id from the DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

class VodStreamLookup(
    private val catalogDao: IptvDao,
    private val vodId: Int
) {
        suspend operator fun invoke() = catalogDao.getStreamById("VOD", vodId)

}
