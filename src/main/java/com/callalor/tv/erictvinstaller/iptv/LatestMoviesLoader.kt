/*
 * Builds the row of the most recently added movies straight from the catalog DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class LatestMoviesLoader(
    private val catalogDao: IptvDao
) {
    /**
     * Pairs content type VOD with entry kind VOD, so the catalog query and the resulting row
     * entries agree.
     */
    suspend fun load(): List<HomeEntry> {
        return HomeEngine.buildLatestAddedByType(catalogDao, ContentType.VOD, HomeEntryKind.VOD)
    }
}
