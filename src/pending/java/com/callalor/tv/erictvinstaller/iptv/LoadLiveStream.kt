/*
 * Fetches one stream row by id, with the DAO's type argument fixed to "LIVE".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun loadLiveStream(dao: IptvDao, streamId: Int): StreamEntity? =
    dao.getStreamById("LIVE", streamId)
