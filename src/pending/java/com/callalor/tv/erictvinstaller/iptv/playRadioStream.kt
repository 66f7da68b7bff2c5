/*
 * Looks up the stream a main-menu radio shortcut points at, by its radio id under "RADIO"; null is
 * returned unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun playRadioStream(
    catalogDao: IptvDao,
    action: MainMenuShortcutAction.PlayRadio
): StreamEntity? {
    return catalogDao.getStreamById("RADIO", action.radioId)
}
