/*
 * Resolves the previously selected live channel id to its stored stream entity, querying the DAO
 * under "LIVE".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun findPreviousLiveStream(catalogDao: IptvDao, selectedPreviousId: Int): StreamEntity? {
    return catalogDao.getStreamById("LIVE", selectedPreviousId)
}
