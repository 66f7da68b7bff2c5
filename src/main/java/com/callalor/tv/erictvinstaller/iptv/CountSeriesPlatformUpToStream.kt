/*
 * Returns the DAO's platform stream count up to a target stream id, with the type fixed to
 * "SERIES".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

private suspend fun countSeriesPlatformUpToStream(catalogDao: IptvDao, platformKey: String, targetId: Int): Int =
    catalogDao.countPlatformStreamsUpToStream(
        "SERIES", platformKey, targetId,
    )
