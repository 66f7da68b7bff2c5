/*
 * Fetches one stream row by id, with the DAO's type argument fixed to "RADIO".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun loadRadioStream(dao: IptvDao, streamId: Int): StreamEntity? =
    dao.getStreamById("RADIO", streamId)
