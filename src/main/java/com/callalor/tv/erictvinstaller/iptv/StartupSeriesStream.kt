/*
 * Loads the catalog stream row for a series id by querying with the SERIES type key, returning
 * null when missing.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun seriesStream(catalogDao: IptvDao, seriesId: Int): StreamEntity? =
    catalogDao.getStreamById("SERIES", seriesId)
