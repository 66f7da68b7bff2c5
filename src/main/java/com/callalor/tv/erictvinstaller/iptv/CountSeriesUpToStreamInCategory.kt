/*
 * Returns the DAO's count up to a target stream id within one category, with the type fixed to
 * "SERIES".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

private suspend fun countSeriesUpToStreamInCategory(catalogDao: IptvDao, catId: Int, targetId: Int): Int =
    catalogDao.countActiveStreamsUpToStreamInCategory(
        "SERIES", catId, targetId,
    )
