/*
 * Fetches one stream by id through the DAO, limited to the RADIO stream type.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun loadRadioStreamById(dao: IptvDao, id: Int): StreamEntity? {
    return dao.getStreamById("RADIO", id)
}
