/*
 * Looks up the stream a main-menu live shortcut points at, by its live id under "LIVE"; null is
 * returned unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun playLiveStream(
    catalogDao: IptvDao,
    action: MainMenuShortcutAction.PlayLive
): StreamEntity? {
    return catalogDao.getStreamById("LIVE", action.liveId)
}
