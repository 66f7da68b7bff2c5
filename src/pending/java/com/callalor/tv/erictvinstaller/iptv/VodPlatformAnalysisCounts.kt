package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun vodPlatformAnalysisCounts(catalogDao: IptvDao): Pair<Int, Map<String, Int>> {
    val rows = catalogDao.getActivePlatformAnalysisCounts("VOD")
    // The total includes every row; the map keeps only known platforms with a positive count.
    val totalCount = rows.sumOf { it.itemCount }
    // If two rows share a key, toMap keeps the later row's count, while the total still adds both.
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
