/*
 * Builds the favorite radio row for one profile from favorite ids kept in preferences, looked up
 * through the catalog DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class FavoriteRadioLoader(
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val catalogDao: IptvDao
) {
    suspend fun load(): List<HomeEntry> {
        // The RADIO ids are read at load time rather than at construction, so each call sees the
        // current stored favorites.
        val ids = TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.RADIO)
        return HomeEngine.buildFavoriteRadio(prefs, profileId, ids, catalogDao)
    }
}
