/*
 * Looks up the stream a main-menu VOD shortcut points at, by its VOD id under "VOD"; null is
 * returned unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun openVodStream(
    catalogDao: IptvDao,
    action: MainMenuShortcutAction.OpenVod
): StreamEntity? {
    return catalogDao.getStreamById("VOD", action.vodId)
}
