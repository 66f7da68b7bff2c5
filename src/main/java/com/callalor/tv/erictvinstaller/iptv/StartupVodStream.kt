/*
 * Loads a VOD catalog stream row by id by querying with the VOD type key, returning null when
 * missing.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun vodStream(catalogDao: IptvDao, vodId: Int): StreamEntity? =
    catalogDao.getStreamById("VOD", vodId)
