/*
 * Builds the favorite live channel row for one profile from favorite ids kept in preferences,
 * looked up through the catalog DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class FavoriteLiveLoader(
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val catalogDao: IptvDao
) {
    suspend fun load(): List<HomeEntry> {
        // The ids are read from preferences on each load call, so favorites changed after
        // construction are still picked up.
        val ids = TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.LIVE)
        return HomeEngine.buildFavoriteLive(prefs, profileId, ids, catalogDao)
    }
}
