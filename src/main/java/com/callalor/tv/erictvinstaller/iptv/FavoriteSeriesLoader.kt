/*
 * Builds the favorite series row for one profile from a favorites list fixed at construction,
 * resolved through the catalog DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class FavoriteSeriesLoader(
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val favorites: List<FavoriteEntity>,
    private val catalogDao: IptvDao
) {
    /**
     * The favorites list is passed as captured, so a new loader is needed to reflect later changes
     * to favorites.
     */
    suspend fun load(): List<HomeEntry> {
        return HomeEngine.buildFavoriteSeries(prefs, profileId, favorites, catalogDao)
    }
}
