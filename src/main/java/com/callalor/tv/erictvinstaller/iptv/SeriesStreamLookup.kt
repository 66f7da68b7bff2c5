/*
 * Reads the SERIES-typed catalog stream with the given id from the DAO when invoked.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

class SeriesStreamLookup(
    private val catalogDao: IptvDao,
    private val seriesId: Int
) {
        suspend operator fun invoke() = catalogDao.getStreamById("SERIES", seriesId)

}
