/*
 * Reads the LIVE-typed catalog stream with the given id from the DAO when invoked.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

class LiveStreamLookup(
    private val catalogDao: IptvDao,
    private val liveId: Int
) {
        suspend operator fun invoke() = catalogDao.getStreamById("LIVE", liveId)

}
