/*
 * Fetches the catalog stream for the current radio id under type "RADIO". It returns null when no
 * such stream is found.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun appRootRadioStreamEntity(catalogDao: IptvDao, currentRadioId: Int): StreamEntity? =
    catalogDao.getStreamById("RADIO", currentRadioId)
