/*
 * Forwards a stream lookup by type and id to the DAO, returning its nullable result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private suspend fun loadStreamById(
    dao: IptvDao,
    type: String,
    id: Int,
): StreamEntity? = dao.getStreamById(type, id)
