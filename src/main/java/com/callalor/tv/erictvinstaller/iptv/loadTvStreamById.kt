/*
 * Fetches one stream by id through the DAO, limited to the LIVE stream type.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun loadTvStreamById(dao: IptvDao, id: Int): StreamEntity? {
    return dao.getStreamById("LIVE", id)
}
