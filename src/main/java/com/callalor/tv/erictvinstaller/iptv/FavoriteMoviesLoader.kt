/*
 * Builds the favorite movies row for one profile from a favorites list fixed at construction,
 * resolved through the catalog DAO.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal class FavoriteMoviesLoader(
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val favorites: List<FavoriteEntity>,
    private val catalogDao: IptvDao
) {
    /**
     * Favorites added or removed after this loader was built will not appear until a new loader is
     * made with a fresh list.
     */
    suspend fun load(): List<HomeEntry> {
        return HomeEngine.buildFavoriteMovies(prefs, profileId, favorites, catalogDao)
    }
}
