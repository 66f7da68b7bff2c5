/*
 * Deletes stored platform analyses by content kind; each flag is checked on its own, so one call
 * can clear both kinds, one, or neither.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun platformRulesReset(
    shouldResetVodRules: Boolean,
    catalogDao: IptvDao,
    shouldResetSeriesRules: Boolean
) {
    if (shouldResetVodRules) {
        catalogDao.deletePlatformAnalyses("VOD")
    }
    if (shouldResetSeriesRules) {
        catalogDao.deletePlatformAnalyses("SERIES")
    }
}
