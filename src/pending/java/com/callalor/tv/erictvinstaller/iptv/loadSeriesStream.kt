/*
 * Looks up one catalog stream row of type SERIES by id, giving null when none exists.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun loadSeriesStream(catalogDao: IptvDao, seriesId: Int): StreamEntity? = catalogDao.getStreamById("SERIES", seriesId)
