package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Builds the HomeEngine row of the latest added series.
 */
suspend fun latestSeriesRow(catalogDao: IptvDao): List<HomeEntry> {
    // Content type and entry kind are passed as a matching SERIES pair.
    return HomeEngine.buildLatestAddedByType(catalogDao, ContentType.SERIES, HomeEntryKind.SERIES)
}
