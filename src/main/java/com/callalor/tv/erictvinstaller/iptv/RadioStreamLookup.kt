/*
 * Reads the RADIO-typed catalog stream with the given id from the DAO when invoked.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

class RadioStreamLookup(
    private val catalogDao: IptvDao,
    private val radioId: Int
) {
        suspend operator fun invoke() = catalogDao.getStreamById("RADIO", radioId)

}
