/*
 * Lists the distinct VOD release years, newest first.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun loadVodReleaseYears(catalogDao: IptvDao): List<String> {
    // A failed query yields an empty list, and years that mediaReleaseYearOf rejects are dropped.
    return runCatching {
        catalogDao.getDistinctReleaseYears("VOD")
    }.getOrDefault(emptyList())
        .mapNotNull(::mediaReleaseYearOf)
        .distinct()
        .sortedDescending()
}
