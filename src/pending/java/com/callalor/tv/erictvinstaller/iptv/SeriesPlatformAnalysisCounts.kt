package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun seriesPlatformAnalysisCounts(catalogDao: IptvDao): Pair<Int, Map<String, Int>> {
    val rows = catalogDao.getActivePlatformAnalysisCounts("SERIES")
    // The total includes every row; the map keeps only known platforms with a positive count.
    val totalCount = rows.sumOf { it.itemCount }
    // Example: a known key with 4 and a null key with 3 give total 7 and one map entry of 4.
    val platformCounts = rows
        .mapNotNull { row ->
            row.platformKey
                ?.takeIf { key -> PLATFORM_SPECS.any { it.key == key } }
                ?.takeIf { row.itemCount > 0 }
                ?.to(row.itemCount)
        }
        .toMap()
    return totalCount to platformCounts
}
