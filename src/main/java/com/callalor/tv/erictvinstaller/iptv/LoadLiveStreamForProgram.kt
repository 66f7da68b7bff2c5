/*
 * Looks up the live stream row behind a program search result by its stream id, with the type
 * fixed to "LIVE".
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal suspend fun loadLiveStreamForProgram(
    dao: IptvDao,
    program: SearchProgramResultUi
): StreamEntity? = dao.getStreamById("LIVE", program.stream.id)
