/*
 * Looks up the stream a main-menu series shortcut points at, by its series id under "SERIES"; null
 * is returned unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun openSeriesStream(
    catalogDao: IptvDao,
    action: MainMenuShortcutAction.OpenSeries
): StreamEntity? {
    return catalogDao.getStreamById("SERIES", action.seriesId)
}
