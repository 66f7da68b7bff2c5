/*
 * Looks up one catalog stream row of type VOD by id; the result is null when absent.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun loadVodStream(catalogDao: IptvDao, vodId: Int): StreamEntity? = catalogDao.getStreamById("VOD", vodId)
