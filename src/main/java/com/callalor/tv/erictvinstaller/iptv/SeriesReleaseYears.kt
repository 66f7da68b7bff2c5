/*
 * Lists distinct series release years, sorted from newest to oldest.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun loadSeriesReleaseYears(catalogDao: IptvDao): List<String> {
    // Any DAO failure yields an empty list. Values that mediaReleaseYearOf maps to null are
    // dropped.
    val raw = runCatching { catalogDao.getDistinctReleaseYears("SERIES") }.getOrDefault(emptyList())
    return raw.mapNotNull { raw -> mediaReleaseYearOf(raw) }
        .distinct()
        .sortedDescending()
}
