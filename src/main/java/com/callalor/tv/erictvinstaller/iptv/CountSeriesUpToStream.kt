/*
 * Returns the DAO's active stream count up to a target id for type "SERIES".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

private suspend fun countSeriesUpToStream(catalogDao: IptvDao, targetId: Int): Int =
    catalogDao.countActiveStreamsUpToStream(
        "SERIES", targetId,
    )
